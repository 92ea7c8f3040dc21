/*
 * Runs a minimal Activity under Robolectric that calls Bugout from its lifecycle and touch hooks,
 * then prints the state the SDK reached. onCreate starts the agent with a fixed key, onResume and
 * onPause bracket the visible screen, and each touch reaches Bugout before normal dispatch. The
 * run method routes HTTP to a StubServer through the JVM proxy properties, drives one tap and a
 * pause, then waits for the server to give the session a key. Finally it prints and tears down.
 */
package com.quatadex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.quatadex.android.MyApplication;
import com.quatadex.android.session.Storage;
import com.quatadex.stub.StubServer;
import com.testin.agent.Bugout;
import com.testin.agent.core.AgentState;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Example host app: an Activity that starts the agent the way an app does, run under Robolectric
 * as the host. Started by the README's start command; it prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button button = new Button(this);
            button.setText("Order");
            setContentView(button);
            // Runs on every create. BugoutTest shows that a repeated init keeps the first client,
            // so a recreated activity does not start a second one.
            Bugout.init(getApplicationContext(), "example-app-key");
        }

        @Override
        protected void onResume() {
            super.onResume();
            Bugout.onResume(this);
        }

        @Override
        protected void onPause() {
            Bugout.onPause(this);
            super.onPause();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Bugout sees every event before the view hierarchy does, whatever the views then do
            // with it.
            Bugout.onDispatchTouchEvent(this, event);
            return super.dispatchTouchEvent(event);
        }
    }

    @Test
    public void run() throws Exception {
        // The agent talks to the default server URL; the JVM's proxy setting sends that to the stand-in.
        StubServer stub = StubServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form one tap on the button.
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        controller.pause();
        // Polls at most 100 times with 50 ms sleeps, about 5 s, until the active session is no
        // longer local. If that never happens, the prints that follow still run and show the local
        // state.
        for (int i = 0; i < 100 && MyApplication.mClient.getActiveSession().getSessionInfo().isLocal(); i++) {
            Thread.sleep(50);
        }

        System.out.println("initialized: " + AgentState.initialized);
        System.out.println("client: " + MyApplication.mClient.getClass().getName());
        System.out.println("session directories: " + Storage.getSessionsDir(controller.get()) + " "
                + Arrays.toString(Storage.getSessionsDir(controller.get()).list()));
        System.out.println("session key from the server: "
                + MyApplication.mClient.getActiveSession().getSessionInfo().getSessionKey());
        System.out.println("step trace: " + MyApplication.mConfiguration.getStepTrace());
        // Cleared before stopping the server so nothing else in the JVM keeps sending through a
        // dead proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop();
    }
}
