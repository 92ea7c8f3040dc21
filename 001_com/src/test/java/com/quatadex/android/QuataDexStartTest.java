package com.quatadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;



import com.quatadex.android.config.Configuration;
import com.quatadex.android.dialog.DeleteScreenshotDialog;
import com.quatadex.android.logic.QaClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuataDexStartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startNewSessionRefusesAnEmptyKeyAndStartsOnce() {
        assertFalse(QuataDex.startNewSession(context, ""));
        assertNull(MyApplication.mConfiguration);
        assertNull(MyApplication.mClient);

        assertTrue(QuataDex.startNewSession(context, "app-key"));
        assertEquals("app-key", MyApplication.mConfiguration.apiKey);
        assertNotNull(MyApplication.appInfo);
        assertTrue(MyApplication.mClient instanceof QaClient);

        Configuration first = MyApplication.mConfiguration;
        assertFalse(QuataDex.startNewSession(context, "other-key"));
        assertEquals(first, MyApplication.mConfiguration);
    }

    @Test
    public void resumeAndPauseGoIntoTheStepTrace() throws Exception {
        QuataDex.startNewSession(context, "app-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        QuataDex.onResume(activity);
        QuataDex.onPause(activity);

        JSONArray trace = MyApplication.mConfiguration.getStepTrace();
        assertEquals(2, trace.length());
        assertTrue(trace.getString(0).endsWith("android.app.Activity was started"));
        assertTrue(trace.getString(1).endsWith("android.app.Activity was finished"));
    }

    @Test
    public void deleteScreenshotDialogShowsItsTextsAndRunsItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeleteScreenshotDialog dialog = new DeleteScreenshotDialog(activity);
        final boolean[] clicked = {false};
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        dialog.show();

        TextView body = (TextView) dialog.findViewById(R.id.quatadex_generic_dialog_body);
        Button positive = (Button) dialog.findViewById(R.id.quatadex_generic_dialog_positive_btn);
        Button negative = (Button) dialog.findViewById(R.id.quatadex_generic_dialog_negative_btn);
        assertEquals(context.getString(R.string.quatadex_delete_screenshot_title), body.getText().toString());
        assertEquals(context.getString(R.string.quatadex_delete_screenshot_positive), positive.getText().toString());
        assertEquals(context.getString(R.string.quatadex_delete_screenshot_negative), negative.getText().toString());

        positive.performClick();
        assertTrue(clicked[0]);
        negative.performClick();
        assertFalse(dialog.isShowing());
    }
}
