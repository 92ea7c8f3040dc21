/*
 * Deletes finished session directories by name on one background thread. Storage objects are built
 * on the caller's thread, while cleanupFinished runs on the worker.
 */
package com.quatadex.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.quatadex.android.log.LibLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SessionCleaner {

    static final String TAG = SessionCleaner.class.getSimpleName();

    private final Context context;

    final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setName(TAG);
            return thread;
        }
    };
    /**
     * The single-thread executor runs deletions one at a time in submission order, at minimum
     * priority.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor(threadFactory);

    public SessionCleaner(Context context) {
        this.context = context;
    }

    public void clean(String sessionName) {
        // Null or empty names are ignored, which also prevents targeting the sessions directory
        // itself.
        if (TextUtils.isEmpty(sessionName)) {
            return;
        }
        final File sessionDirectory = new File(Storage.getSessionsDir(context), sessionName);
        final Storage storage = Storage.fromDisk(context, sessionDirectory);
        LibLog.v(TAG, "Enqueuing " + sessionName + " for deletion");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                storage.cleanupFinished();
            }
        });
    }
}
