/*
 * Watches one directory for entries moved into it and reports each entry's name to a single
 * listener. The listener defaults to a do-nothing instance, so events before setListener are
 * dropped.
 */
package com.quatadex.android.session;

import android.os.FileObserver;

public class DirectoryObserver extends FileObserver {

    public interface NewSessionListener {

        void onNewSession(String sessionName);

        NewSessionListener NULL = new NewSessionListener() {
            @Override
            public void onNewSession(String sessionName) {
            }
        };
    }

    NewSessionListener listener = NewSessionListener.NULL;

    public DirectoryObserver(String path) {
        // Only MOVED_TO is requested, so files created in place or copied in are not reported.
        super(path, FileObserver.MOVED_TO);
    }

    public synchronized void setListener(NewSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS strips extra flag bits from the event so the MOVED_TO case still
        // matches.
        event &= FileObserver.ALL_EVENTS;
        if (path == null) {
            return;
        }
        switch (event) {
            case FileObserver.MOVED_TO:
                listener.onNewSession(path);
        }
    }
}
