package com.quatadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.quatadex.android.config.Configuration;
import com.quatadex.android.logic.QaClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    public void theHintLayoutsGifViewDecodesTheGifItsAttributeNames() {
        final List<Integer> opened = new ArrayList<>();
        final Resources base = context.getResources();
        final Resources recording = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                opened.add(id);
                return super.openRawResource(id);
            }
        };
        Context themed = new ContextThemeWrapper(context, android.R.style.Theme_Material_Light) {
            @Override
            public Resources getResources() {
                return recording;
            }
        };

        LayoutInflater.from(themed).inflate(R.layout.quatadex_bugtag_hint, null);
        assertEquals(Collections.singletonList(R.drawable.bugtag_hint), opened);
    }
}
