/*
 * Maps a file or file name to an image MIME type by its extension, falling back to UNKNOWN when
 * the name, the extension or the match is missing.
 */
package com.quatadex.android.util;

import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum MimeMap {
    PNG("image/png", "png"),
    JPEG("image/jpeg", "jpeg", "jpg"),
    GIF("image/gif", "gif"),
    UNKNOWN("application/octet-stream");

    String mimeType;
    Set<String> extensions = new HashSet<String>();

    MimeMap(String mimeType, String ... extensions) {
        this.mimeType = mimeType;
        Collections.addAll(this.extensions, extensions);
    }

    private boolean matchesExtension(String extension) {
        for (String e : extensions) {
            // The comparison ignores case, so "JPG" matches the "jpg" entry of JPEG.
            if (e.compareToIgnoreCase(extension) == 0) return true;
        }
        return false;
    }

    public static MimeMap get(File file) {
        if (file == null) return UNKNOWN;
        return get(file.getName());
    }

    public static MimeMap get(String name) {
        if (TextUtils.isEmpty(name)) return UNKNOWN;
        String ext = Files.getExtension(name);

        if (TextUtils.isEmpty(ext)) return UNKNOWN;
        // Files.getExtension keeps the leading dot, which is removed here: "photo.JPG" gives "JPG"
        // and so JPEG.
        ext = ext.replace(".", "");

        // UNKNOWN has no extensions, so it never matches in this loop and is only returned as the
        // fallback.
        for (MimeMap mm : MimeMap.values()) {
            if (mm.matchesExtension(ext)) return mm;
        }
        return UNKNOWN;
    }
}
