/*
 * Checks how QuataDex.startNewSession behaves on a first start: it refuses an empty key, starts
 * only once, copes with a styled label and no Wi-Fi, and records a coarse initial condition in
 * MARKET mode. It also checks that onResume and onPause land in the step trace, and that inflating
 * the hint layout opens exactly one raw drawable. SdkReset runs first, so every test starts as a
 * fresh app.
 */
package com.quatadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.SpannedString;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.quatadex.android.config.Configuration;
import com.quatadex.android.logic.QaClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;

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
        // An empty key must leave both the configuration and the client unset, so a refused start
        // changes nothing.
        assertFalse(QuataDex.startNewSession(context, ""));
        assertNull(MyApplication.mConfiguration);
        assertNull(MyApplication.mClient);

        assertTrue(QuataDex.startNewSession(context, "app-key"));
        assertEquals("app-key", MyApplication.mConfiguration.apiKey);
        assertNotNull(MyApplication.appInfo);
        assertTrue(MyApplication.mClient instanceof QaClient);

        Configuration first = MyApplication.mConfiguration;
        // A second start is refused even with a different key, and the first configuration object
        // stays in place.
        assertFalse(QuataDex.startNewSession(context, "other-key"));
        assertEquals(first, MyApplication.mConfiguration);
    }

    @Test
    public void aStyledAppLabelAndADeviceWithoutWifiStillStart() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // The label is a SpannedString, not a String, yet appInfo must still report its plain
        // text.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.nonLocalizedLabel = new SpannedString("Shop");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // There is no Wi-Fi and no active network at all, yet the start must succeed.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setActiveNetworkInfo(null);

        assertTrue(QuataDex.startNewSession(context, "app-key"));
        assertEquals("Shop", MyApplication.appInfo.getName());
    }

    @Test
    public void aMarketSessionsInitialConditionIsCoarse() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.51629);
        location.setLongitude(13.37770);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        QuataDex.startNewSession(context, new Configuration.Builder(context).withAPIKey("app-key")
                .withMode(QuataDex.Mode.MARKET).build());

        JSONObject condition = new JSONObject(MyApplication.mClient.getActiveSession().getSessionInfo().getInitialCondition());
        JSONObject geo = condition.getJSONObject("location").getJSONObject("geo");
        // A delta of 0 demands the exact rounded value. The coordinates come out at three
        // decimals, rounded rather than cut, as the longitude check shows where the last kept
        // digit goes up.
        assertEquals(52.516, geo.getDouble("latitude"), 0);
        assertEquals(13.378, geo.getDouble("longitude"), 0);
        // With BLUETOOTH granted, the bluetooth interface is reported as true.
        assertEquals(true, condition.getJSONObject("networking").getJSONObject("interfaces").get("bluetooth"));
        // A 32-bit pixel format gives 2^32 colours.
        assertEquals(1L << 32, condition.getJSONObject("screen").getLong("colors"));
    }

    @Test
    public void resumeAndPauseGoIntoTheStepTrace() throws Exception {
        QuataDex.startNewSession(context, "app-key");
        // setup drives the activity through create, start and resume, giving a live Activity to
        // pass in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        QuataDex.onResume(activity);
        QuataDex.onPause(activity);

        JSONArray trace = MyApplication.mConfiguration.getStepTrace();
        assertEquals(2, trace.length());
        // endsWith is used because each entry carries text before the class name that the test
        // does not fix.
        assertTrue(trace.getString(0).endsWith("android.app.Activity was started"));
        assertTrue(trace.getString(1).endsWith("android.app.Activity was finished"));
    }

    @Test
    public void theHintLayoutsGifViewDecodesTheGifItsAttributeNames() {
        final List<Integer> opened = new ArrayList<>();
        final Resources base = context.getResources();
        // Records every raw resource id opened through it while still returning the real stream.
        final Resources recording = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                opened.add(id);
                return super.openRawResource(id);
            }
        };
        // The wrapper gives the inflater a theme and swaps in the recording Resources, so views
        // built from the layout read through them.
        Context themed = new ContextThemeWrapper(context, android.R.style.Theme_Material_Light) {
            @Override
            public Resources getResources() {
                return recording;
            }
        };

        LayoutInflater.from(themed).inflate(R.layout.quatadex_bugtag_hint, null);
        // There is exactly one raw open, for bugtag_hint: the view reads the drawable its
        // attribute names and nothing else.
        assertEquals(Collections.singletonList(R.drawable.bugtag_hint), opened);
    }
}
