/*
 * Owns the "upload_sessions" directory in app files: sessions are moved into it and any entry
 * moved in is then flushed. A DirectoryObserver is started only when the directory ends up usable,
 * and its callbacks arrive on the observer's own thread rather than the caller's.
 */
package com.quatadex.android.session;

import android.content.Context;

import com.quatadex.android.log.LibLog;

import java.io.File;

public class SessionUploader implements DirectoryObserver.NewSessionListener {

    private static final String TAG = SessionUploader.class.getSimpleName();

    public static boolean ENABLED_FOR_ONLINE_FINISHED = false;

    private final Context context;

    File uploadDirectory;
    DirectoryObserver directoryObserver;

    public boolean exists() {
        return uploadDirectory != null && uploadDirectory.isDirectory() && uploadDirectory.canWrite();
    }

    public SessionUploader(Context context) {
        this.context = context;

        uploadDirectory = getUploadDirectory(context);
        // mkdirs also returns false when the directory already exists; exists below decides
        // whether watching starts.
        if (!uploadDirectory.mkdirs()) {
            LibLog.e(TAG, "Cannot create session upload directory " + uploadDirectory);
        }

        if (exists()) {
            directoryObserver = new DirectoryObserver(uploadDirectory.getAbsolutePath());
            directoryObserver.setListener(this);
            directoryObserver.startWatching();
        }
    }

    /**
     * Returns false without moving anything when the upload directory is not a writable directory.
     */
    public boolean moveToUpload(Session session) {
        if (!exists()) {
            return false;
        }
        LibLog.d(TAG, "Moving session " + session + " to upload directory");
        return session.getStorage().moveTo(uploadDirectory);
    }

    public static File getUploadDirectory(Context context) {
        return new File(context.getFilesDir(), "upload_sessions");
    }

    @Override
    public void onNewSession(String sessionName) {
        LibLog.d(TAG, "Got new session to upload " + sessionName);
        // sessionName is the entry name relative to the watched directory, so it is resolved
        // against uploadDirectory.
        File newSessionDir = new File(uploadDirectory, sessionName);
        Storage storage = Storage.fromDisk(context, newSessionDir);
        storage.flushPackets();
    }
}
