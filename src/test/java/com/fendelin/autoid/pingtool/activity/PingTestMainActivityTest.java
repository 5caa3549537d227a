package com.fendelin.autoid.pingtool.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendelin.autoid.pingtool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PingTestMainActivityTest {
    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void onWifi(String ssid, String bssid, int frequency) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        shadowOf(wi).setBSSID(bssid);
        shadowOf(wi).setNetworkId(1);
        shadowOf(wi).setFrequency(frequency);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
    }

    private static String text(PingTestMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void type(PingTestMainActivity activity, String address, String count, String interval) {
        ((EditText) activity.findViewById(R.id.ping_ip_address_value)).setText(address);
        ((EditText) activity.findViewById(R.id.ping_test_times_value)).setText(count);
        ((EditText) activity.findViewById(R.id.ping_retry_interval)).setText(interval);
    }

    @Test
    public void opensOnWifiWithDetailsAndSavedInputs() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("\"MyNet\"", "00:11:22:33:44:55", 2437);
        model.SettingsStore.saveIpAddress(app, "127.0.0.1");
        model.SettingsStore.saveTestTimes(app, "3");
        model.SettingsStore.saveRetryInterval(app, "200");

        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();

        assertEquals("MyNet", text(activity, R.id.ping_ssid_value));
        assertEquals("00:11:22:33:44:55", text(activity, R.id.ping_mac_value));
        assertEquals("6", text(activity, R.id.ping_channel_value));
        assertEquals("2.4 GHz", text(activity, R.id.ping_frequency_band_value));
        assertEquals("RSSI", text(activity, R.id.ping_rssi_title));
        assertEquals("dBm", text(activity, R.id.ping_rssi_unit));
        assertEquals("127.0.0.1", text(activity, R.id.ping_ip_address_value));
        assertEquals("3", text(activity, R.id.ping_test_times_value));
        assertEquals("200", text(activity, R.id.ping_retry_interval));
        // phone state is not granted yet, so it is asked for
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
