/*
 * Checks the sensor scan and connect screen, the upload of connect records kept offline, and the
 * band service, feeding devices in through Robolectric's Bluetooth LE scanner shadow. Before each
 * test a new account is registered and logged in, the sensor binder is cleared, and a system
 * property makes Robolectric bind real services so the app's binding reaches the service; the
 * property is cleared after the test. Scan tests open the scan fragment, wait until a scan
 * callback is registered, hand a device to every callback, then advance the looper five seconds so
 * the scan ends and the app acts on what it found.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crrepa.ble.BleClient;
import com.crrepa.ble.conn.b_2;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.bean.SportRecord2;
import com.quasanor.VRSportSimple.fragment.SensorConnectFragment;
import com.quasanor.VRSportSimple.service.BandConnectService;
import com.quasanor.VRSportSimple.service.SensorConnectService;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.quasanor.VRSportSimple.util.SQLiteManager;
import com.quasanor.VRSportSimple.util.SensorServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SensorTest extends ServerTest {

    /**
     * Incremented before each test so each one registers a new number; the first gives
     * 13900000001.
     */
    private static int accounts;

    /**
     * Address of the sensor the server accepts in the first test.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private MainActivity activity;

    @Before
    public void login() {
        // Set before the activity is built, so bindings made during its setup already use real
        // services.
        System.setProperty("robolectric.bindRealServices", "true");
        // Drops any binder kept from an earlier test, so a previous connection does not count as
        // connected here.
        SensorServiceManager.getInstance().setBinder(null);
        // %04d zero-pads the counter to four digits, keeping every number eleven digits long.
        prefs().edit().putBoolean("isLogin", true).putString("userId", register(String.format("1390000%04d", ++accounts))).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unbindRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private SensorConnectFragment openScan() {
        activity.findViewById(R.id.ll_not_connect).performClick();
        // A device can only reach the app once a scan callback is registered with the shadow
        // scanner; handing it in earlier would reach no one.
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return (SensorConnectFragment) activity.getCurrentFragment();
    }

    private static void handIn(String mac, String name) {
        // getRemoteDevice builds a device for the address; its name is set on the shadow so the
        // list row can show it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void endScan() {
        // Five seconds of looper time, the scan length the test comments give.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static View item(SensorConnectFragment fragment, int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so it creates child views; getChildAt then
        // indexes laid-out children, which match adapter positions only from the top.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static TextView row(SensorConnectFragment fragment, int position, int id) {
        return item(fragment, position).findViewById(id);
    }

    // J18: the scan lists the sensor, then connects to it once the server (9) accepts it; the service
    // is bound and asked to connect. The GATT handshake stops at the blank service UUIDs.
    @Test
    public void scanListsTheSensorAndConnectsWhenTheServerAcceptsIt() {
        SensorConnectFragment fragment = openScan();
        handIn(MAC, "VRSensor-1");
        assertEquals("VRSensor-1", row(fragment, 0, R.id.tv_name).getText().toString());
        assertEquals(MAC, row(fragment, 0, R.id.tv_address).getText().toString());

        // a tap while scanning is refused
        item(fragment, 0).performClick();
        // A tap while the scan still runs shows the searching toast instead of connecting.
        assertEquals(activity.getString(R.string.searching_bluetooth1), ShadowToast.getTextOfLatestToast());

        // the scan ends (5 s) and connects; 9's answer binds the service (the host creates it)
        endScan();
        await(() -> SensorServiceManager.getInstance().isServiceConnected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connecting_bluetooth_device),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        assertFalse(SensorConnectService.connected);
    }

    // J18: a device that the server refuses (9 answers "false") is not connected.
    @Test
    public void refusedSensorIsNotConnected() {
        // The server refuses this address.
        server.blockDevice("AA:BB:CC:DD:EE:09");
        openScan();
        handIn("AA:BB:CC:DD:EE:09", "VRSensor-9");
        endScan();
        await(() -> activity.getString(R.string.bluetooth_wrongful).equals(ShadowToast.getTextOfLatestToast()));
        // Whatever connecting dialog was shown is closed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SensorServiceManager.getInstance().isServiceConnected());
    }

    // J18: nothing found offers to scan again; cancel goes back.
    @Test
    public void nothingFoundOffersAnotherScan() {
        SensorConnectFragment fragment = openScan();
        endScan();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.has_not_catch_sensor),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Cancel in the nothing-found dialog closes it and leaves the scan screen.
        dialog.findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.getCurrentFragment() != fragment);
    }

    // J31: connect records kept offline are sent (8) when the network comes back, and removed once sent.
    @Test
    public void offlineConnectRecordsAreSentAndRemoved() {
        // The record's fields are reused for a connect record: the date field holds the device
        // name, start time the address, end time the user id and location a numeric string.
        SportRecord2 record = new SportRecord2();
        record.setDate("VRSensor-1");
        record.setStartTime(MAC);
        record.setEndTime(prefs().getString("userId", ""));
        record.setLocation("1700000000000");
        SQLiteManager manager = new SQLiteManager(activity);
        manager.open();
        manager.insertRecord(record);
        // The manager is closed before the broadcast so the app's own reads see the committed row.
        manager.close();

        // A connectivity change is what sends the stored records.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> {
            SQLiteManager m = new SQLiteManager(activity);
            m.open();
            // queryRecords may give null or an empty list; both mean every record was sent and
            // removed.
            boolean empty = m.queryRecords() == null || m.queryRecords().isEmpty();
            m.close();
            return empty;
        });
    }

    // J75: the app starts the band service; it connects to the saved band and broadcasts its battery.
    @Test
    public void bandServiceReportsTheBandsBattery() {
        // The saved band name and address are what the band service connects to.
        prefs().edit().putString("BTBandName", "Band").putString("BTBandAddress", "AA:BB:CC:DD:EE:02").commit();
        b_2 band = new b_2("AA:BB:CC:DD:EE:02");
        // 80 is the battery value the broadcast must carry.
        band.battery = 80;
        BleClient.addBand(band);
        // The service the app started at launch must be the band service; its intent is reused
        // below.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BandConnectService.class.getName(), started.getComponent().getClassName());
        // A one-element array lets the anonymous receiver write the result; -1 means nothing
        // received yet.
        final int[] battery = {-1};
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                battery[0] = intent.getIntExtra("battery", -1);
            }
        }, new IntentFilter("com.quasanor.VRSportSimple.action.BandConnect"));
        // Starting a service only records the intent under Robolectric, so the test creates the
        // service itself with that intent.
        Robolectric.buildService(BandConnectService.class, started).create();
        await(() -> battery[0] == 80);
    }
}
