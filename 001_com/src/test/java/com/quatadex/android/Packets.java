/*
 * Turns a session's packet files, or the packets a StubServer received, into one JSONArray of
 * messages and filters it by kind. messages and sent only gather; the private ofKind does the
 * matching and returns each message's data object, so all public reads share one filter.
 */
package com.quatadex.android;

import com.quatadex.android.session.Session;
import com.quatadex.android.util.Files;
import com.quatadex.stub.StubServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the messages a session has written to its packet files, oldest first, or those the
 * stand-in received in messages packets.
 */
public final class Packets {
    private Packets() {
    }

    public static JSONArray messages(Session session) throws JSONException {
        JSONArray all = new JSONArray();
        for (File packet : session.getStorage().getMessageFiles()) {
            // A file holds comma-separated messages, possibly with one trailing comma. Trimming
            // and dropping that comma lets "{…},{…}," parse as "[{…},{…}]", and an empty file
            // parses as [].
            String text = Files.readFile(packet, 0L).trim();
            if (text.endsWith(",")) {
                text = text.substring(0, text.length() - 1);
            }
            JSONArray part = new JSONArray("[" + text + "]");
            for (int i = 0; i < part.length(); i++) {
                all.put(part.get(i));
            }
        }
        return all;
    }

    /** The data of every message of the given type (CRASH, LOG, …) or group (CONDITION). */
    public static JSONArray ofKind(Session session, String kind) throws JSONException {
        return ofKind(messages(session), kind);
    }

    /** The data of every message of the given type or group that the stand-in received. */
    public static JSONArray sent(StubServer stub, String kind) throws JSONException {
        JSONArray all = new JSONArray();
        for (JSONObject packet : stub.packets()) {
            // Each received packet must have body.messages, or getJSONObject and getJSONArray
            // throw JSONException.
            JSONArray part = packet.getJSONObject("body").getJSONArray("messages");
            for (int i = 0; i < part.length(); i++) {
                all.put(part.get(i));
            }
        }
        return ofKind(all, kind);
    }

    private static JSONArray ofKind(JSONArray all, String kind) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            JSONObject data = message.getJSONObject("data");
            // A message matches on its data's type or on its own group. Every message needs a data
            // object, or getJSONObject throws.
            if (kind.equals(data.optString("type")) || kind.equals(message.optString("group"))) {
                found.put(data);
            }
        }
        return found;
    }
}
