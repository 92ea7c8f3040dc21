/*
 * Checks that the condition watchers write CONDITION messages when system broadcasts and service
 * changes arrive, and that they stop after finish. Each test starts from SdkReset and a fresh
 * StubServer, starts a session pointed at it, then drives broadcasts through the main looper and
 * counts messages with Packets. The second test also checks that a connected network turns a local
 * session into one logged in on the stub.
 */
package com.quatadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.quatadex.android.config.Configuration;
import com.quatadex.android.dialog.PasswordLoginDialog;
import com.quatadex.android.logic.QaClient;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.session.Session;
import com.quatadex.stub.StubServer;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConditionWatchingTest {
    private Context context;
    private StubServer stub;
    /**
     * Post-incremented on each broadcast, so the first battery change carries 40 and later ones
     * carry 41, 42 and so on. The level assertion depends on this order.
     */
    private int level = 40;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        context = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        QuataDex.startNewSession(context, new Configuration.Builder(context).withAPIKey("app-key")
                .withServerURL(stub.url()).build());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static Parcel parcelOf(int value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(value);
        // Writing moves the position past the int, and rewinding lets BluetoothClass.CREATOR read
        // it back.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Returns the running total of CONDITION messages in the active session's files, not just the
     * ones this broadcast added.
     */
    private int conditionsAfter(String action) throws Exception {
        // The same level and scale extras go on every action. 40 out of 100 is what the first
        // power condition reports.
        context.sendBroadcast(new Intent(action).putExtra("level", level++).putExtra("scale", 100));
        // Broadcast receivers run on the main looper, so idling it delivers the intent before the
        // count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return Packets.ofKind(MyApplication.mClient.getActiveSession(), "CONDITION").length();
    }

    @Test
    public void loginHooksTheBootstrapFiltersAndFinishUnhooksThem() throws Exception {
        // The bootstrap turns on the power, screen, telephony and location filters that login is
        // expected to hook.
        stub.setBootstrap(new JSONObject("{permissions: FULL, configuration: {logging_level: INFO,"
                + " condition_filter: {power: true, screen: true, telephony: true, location: true}}}"));
        stub.addAccount("tester@mail.example", "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        QaClient client = (QaClient) MyApplication.mClient;
        // The SDK's own identify has ended, with its login dialog up, before the test logs in.
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.awaitAttached(PasswordLoginDialog.class);
        client.login(context, "tester@mail.example", "secret");
        client.getConditionWatcher().hook(ConditionFilters.Filter.POWER);

        // Counts are cumulative. The battery change adds the first condition, the configuration
        // change the second, and the locale change none.
        assertEquals(1, conditionsAfter(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(2, conditionsAfter(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(2, conditionsAfter(Intent.ACTION_LOCALE_CHANGED));
        ServiceState state = new ServiceState();
        state.setOperatorName("Carrier", "C", "00101");
        // Changing the service state produces the third condition with no broadcast or idle, as
        // index 2 read just after shows.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        JSONArray conditions = Packets.ofKind(client.getActiveSession(), "CONDITION");
        assertEquals(40, conditions.getJSONObject(0).getJSONObject("power").getJSONObject("battery").getInt("level"));
        assertEquals("Carrier", conditions.getJSONObject(2).getJSONObject("telephony").getString("carrier"));
        // Starts the upload; the wait ends once the stub has received all three conditions.
        client.onNetworkConnection();
        TestHost.await(() -> Packets.sent(stub, "CONDITION").length() == 3);

        // After finish, neither a battery change nor a configuration change leaves a condition in
        // the active session's files.
        client.finish();
        assertEquals(0, conditionsAfter(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(0, conditionsAfter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Test
    public void aConnectedNetworkTakesALocalSessionOnline() throws Exception {
        final Session session = MyApplication.mClient.getActiveSession();
        // No login happens in this test, so the session starts local.
        assertTrue(session.getSessionInfo().isLocal());
        MyApplication.mClient.getConditionWatcher().hook(ConditionFilters.Filter.NETWORK);

        // A bond-state change reports every paired device, the changed one with its states.
        BluetoothClass phone = BluetoothClass.CREATOR.createFromParcel(parcelOf(BluetoothClass.Device.PHONE_SMART));
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice changed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(paired).setBluetoothClass(phone);
        shadowOf(changed).setBluetoothClass(phone);
        // Both devices are bonded, and the broadcast names only the second one as changed, moving
        // from bonding to bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(paired, changed)));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, changed)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray devices = Packets.ofKind(session, "CONDITION").getJSONObject(0).getJSONObject("networking")
                .getJSONObject("interfaces").getJSONObject("bluetooth").getJSONObject("medium").getJSONArray("paired-devices");
        assertEquals(2, devices.length());
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("mac"));
        assertEquals("bonding", devices.getJSONObject(1).getString("previous-state"));

        // A connected Wi-Fi network is made active and announced with CONNECTIVITY_ACTION, which
        // is what takes the session online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));

        TestHost.await(() -> !session.getSessionInfo().isLocal());
        // The newest login the stub recorded used the anonymous account rather than a tester's.
        assertEquals("anonymous@mail.example", stub.logins().get(stub.logins().size() - 1).getString("email"));
    }
}
