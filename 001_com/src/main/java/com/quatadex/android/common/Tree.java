/*
 * Stores key/value data as a tree addressed by slash-separated paths such as "device/os/version".
 * The top list and each Branch's children hold Branch and Leaf items, which are found by name with
 * a linear scan. setValue creates any missing branches along the path, then updates or adds a
 * leaf. getValue walks existing branches only and returns null when any step is missing. Trees can
 * be built from JSON, merged in at a path, flattened to a path-to-value map, rendered as JSON text
 * from each item's label or key, and written to or read from a Parcel.
 */
package com.quatadex.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tree implements Parcelable {
    private static final String PATH_SEPARATOR = "/";

    /**
     * A raw list of Identifier items kept in insertion order, which is the order toJSON and
     * toMinifiedJSON write them.
     */
    private final List items = new ArrayList();

    public List getItems() {
        return items;
    }

    public Tree() {
    }

    public Tree(Parcel in) {
        readFromParcel(in);
    }

    public static Tree fromJSONObject(JSONObject obj) {
        // A null object gives null. A JSONException while reading also gives null rather than the
        // partly built tree.
        if (obj == null) return null;
        Tree tree = new Tree();
        try {

            JSONArray keys = obj.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String name = keys.getString(i);
                    Object value = obj.get(name);
                    if (value instanceof JSONObject) {
                        // Nested objects are converted recursively, and their items are added
                        // under a branch named after the key. JSONArray and other values become
                        // leaves unchanged.
                        tree.attachTree(name, fromJSONObject((JSONObject)value));
                    } else {
                        tree.setValue(name, value);
                    }
                }
            }
            return tree;
        } catch (JSONException ex) {
            return null;
        }
    }

    public static Tree fromJSON(String json) {
        try {
            return fromJSONObject(new JSONObject(json));
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Linear scan that returns only the first item of the given kind whose value equals name, so a
     * Branch and a Leaf of one name are told apart.
     */
    private Identifier findItem(List items, String name, Class kind) {
        if (items == null)
            throw new IllegalArgumentException();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            Identifier it = (Identifier) i.next();
            if (it.getValue().equals(name) && kind.isInstance(it))
                return it;
        }
        return null;
    }

    private Branch ensurePath(String path) {
        return ensurePath(path.split(PATH_SEPARATOR));
    }

    /**
     * Reuses or creates one Branch per node and returns the last one. An empty array returns null,
     * which attachTree and replaceTree take to mean the root; for example "/" splits to no nodes.
     */
    private Branch ensurePath(String nodes[]) {
        Branch b = null;
        List items = getItems();
        for (int i = 0; i < nodes.length; i++, items = b.getChildren()) {
            if (items == null) break;

            // Only a Branch of that name is reused. A Leaf with the same name is left alone, and a
            // new Branch is added beside it.
            Identifier item = findItem(items, nodes[i], Branch.class);
            if (!(item instanceof Branch)) {
                item = new Branch(nodes[i]);
                items.add(item);
            }
            b = (Branch) item;
        }
        return b;
    }

    public Object getValue(String name) {
        if (name.length() == 0) return null;
        String nodes[] = name.split(PATH_SEPARATOR);
        if (nodes.length == 0) return null;
        List items = getItems();
        // Every node except the last must be a Branch. For "a/b/c", branches a and b are looked
        // up, then a Leaf c among b's children.
        for (int i = 0; i + 1 < nodes.length; ++i) {
            if (items == null || items.isEmpty()) return null;
            Identifier item = findItem(items, nodes[i], Branch.class);
            items = (item != null && item instanceof Branch) ? ((Branch) item).getChildren() : null;
        }
        if (items != null) {
            Identifier ident = findItem(items, nodes[nodes.length - 1], Leaf.class);
            if (ident instanceof Leaf)
                return ((Leaf) ident).getData();
        }
        return null;
    }

    public void setValue(String name, Object data) {
        if (name.length() == 0) throw new IllegalArgumentException("Empty path.");
        // split drops trailing empty strings, so "a/b/" sets the same leaf as "a/b", and "/" gives
        // no nodes and is rejected.
        String nodes[] = name.split(PATH_SEPARATOR);
        if (nodes.length == 0) throw new IllegalArgumentException("Invalid path.");

        List items = null;
        if (nodes.length > 1) {
            String newNodes[] = new String[nodes.length - 1];
            System.arraycopy(nodes, 0, newNodes, 0, newNodes.length);
            Branch b = ensurePath(newNodes);
            items = b.getChildren();
        } else items = getItems();
        if (items == null) return;
        String baseName = nodes[nodes.length - 1];
        Identifier i = null;
        try {
            // Items of any kind are searched here, so a Branch with the base name makes the call
            // throw rather than adding a Leaf beside it.
            i = findItem(items, baseName, Identifier.class);
        } catch (Exception ex) {
            i = null;
        }

        if (i != null) {
            // An existing Leaf is updated in place, so setting the same path twice keeps a single
            // entry.
            if (i instanceof Leaf) ((Leaf) i).data = data;
            else
                throw new IllegalArgumentException("Path leads to branch instead of value.");
        } else items.add(new Leaf(baseName, data));
    }

    public void attachTree(String path, Tree subtree) {
        Branch b = ensurePath(path);
        List dest = b == null ? getItems() : b.getChildren();
        // The subtree's own item objects are appended, so both trees then share them. Names
        // already present are not merged; the lookups keep finding the first match.
        dest.addAll(subtree.getItems());
    }

    public void replaceTree(String path, Tree subtree) {
        Branch b = ensurePath(path);
        List dest = b == null ? getItems() : b.getChildren();
        // Unlike attachTree, everything already at the path is dropped before the subtree's items
        // are added.
        dest.clear();
        dest.addAll(subtree.getItems());
    }

    /**
     * Depth-first traversal using a stack, with each key being the full path: a branch "a" holding
     * a leaf "b" gives the key "a/b" mapped to b's data. A branch with no children adds nothing to
     * the map.
     */
    public Map toFlat() {
        Map map = new HashMap();
        Stack stack = new Stack();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            Identifier node = (Identifier) i.next();
            stack.push(Pair.create(node.getValue(), node));
        }
        while (!stack.empty()) {
            Pair key = (Pair) stack.pop();
            if (key.second instanceof Leaf)
                map.put(key.first, ((Leaf) key.second).getData());
            else {
                Branch b = (Branch) key.second;
                for (Iterator i = b.getChildren().iterator(); i.hasNext(); ) {
                    Identifier node = (Identifier) i.next();
                    stack.push(Pair.create(((String) key.first) + PATH_SEPARATOR +
                            node.getValue(), node));
                }
            }
        }
        return map;
    }

    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            // The pretty form uses each item's getLabel and a newline after every item.
            // toMinifiedJSON uses getKey and no newlines.
            sb.append(((Identifier) items.get(i)).getLabel());
            if (i + 1 < items.size())
                sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    public String toMinifiedJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            sb.append(((Identifier) items.get(i)).getKey());
            if (i + 1 < items.size())
                sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toJSON();
    }

    /**
     * A raw-typed creator; newArray and createFromParcel delegate to the typed helpers.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Tree fromParcel(Parcel in) {
            return new Tree(in);
        }

        public Tree[] newTreeArray(int size) {
            return new Tree[size];
        }

        public Object[] newArray(int size) {
            return newTreeArray(size);
        }

        public Object createFromParcel(Parcel in) {
            return fromParcel(in);
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeToParcel and readFromParcel must stay symmetric. readFromParcel appends into the
        // existing list with Tree's class loader, so it is meant for a fresh Tree, as in the
        // Parcel constructor.
        out.writeList(items);
    }

    public void readFromParcel(Parcel in) {
        in.readList(items, Tree.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tree)) return false;

        Tree tree = (Tree) o;

        // The comparison ignores order: the sizes must match and each item here must be found in
        // the other list by its equals.
        if (items.size() != tree.items.size()) return false;
        for (Object item : items) {
            if (!tree.items.contains(item)) return false;
        }

        return true;
    }
}
