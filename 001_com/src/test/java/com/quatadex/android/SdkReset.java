/*
 * Resets the SDK between tests in two steps. First it clears the current Notifier's notifications;
 * then it walks a fixed list of classes by name and blanks every static field that is not final.
 */
package com.quatadex.android;

import com.quatadex.android.notification.Notifier;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static state between tests in one sandbox: this clears the SDK's singletons
 * and start flags, so each test starts the SDK as a new app would.
 */
public final class SdkReset {
    private static final String[] CLASSES = {
            "com.quatadex.android.QuataDex", "com.quatadex.android.MyApplication",
            "com.quatadex.android.logic.QaClient", "com.quatadex.android.auth.AuthStorage",
            "com.quatadex.android.notification.Notifier", "com.quatadex.android.util.ShakeDetector",
            "com.quatadex.android.dialog.ReportDialogWrapper", "com.quatadex.android.messages.Report",
            "com.quatadex.android.util.monitor.ActivityTouchEventMonitor",
            "com.testin.agent.BugoutConfig", "com.testin.agent.core.AgentState",
            "com.testin.agent.core.ReportSender"};

    private SdkReset() {
    }

    public static void reset() throws Exception {
        // An earlier test's notifications would still answer this test's taps.
        Field notifier = Notifier.class.getDeclaredField("mInstance");
        notifier.setAccessible(true);
        // This must run before the loop below, which nulls mInstance and would leave the old
        // notifications out of reach.
        if (notifier.get(null) != null) {
            ((Notifier) notifier.get(null)).clearNotifications();
        }
        for (String name : CLASSES) {
            // Class.forName also runs a class's static initializer if it has not run yet.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final statics are skipped because reflection cannot assign them, and instance
                // fields are never touched.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Example: a boolean start flag becomes false, and a singleton reference becomes
                // null.
                field.set(null, type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : null);
            }
        }
    }
}
