/*
 * Polling and view-lookup helpers that the SDK tests share: await is the primitive, and
 * awaitAttached combines it with attached.
 */
package com.quatadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quatadex.android.util.monitor.WindowManagerWrapper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Waits for the SDK's worker threads, running what they post to the main looper meanwhile, and
 * finds the SDK's dialogs among the views attached to the window manager.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Each round idles the main looper before checking, so callbacks posted by worker threads have
     * run. The deadline is tested only after the condition, so a condition met late still passes.
     * The 20 ms sleep gives worker threads time to progress between rounds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** The attached view of the given type, or null. */
    public static <T> T attached(Class<T> type) {
        // A new wrapper is built on every call; the first match is returned in the order that
        // extractViewsFromWindow yields the views.
        for (Object view : new WindowManagerWrapper(RuntimeEnvironment.getApplication()).extractViewsFromWindow()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    public static <T> T awaitAttached(final Class<T> type) throws Exception {
        // await yields no value, so the view is looked up once more.
        await(() -> attached(type) != null);
        return attached(type);
    }
}
