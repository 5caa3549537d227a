/*
 * Exercises the ping screen under Robolectric, faking the active network's transport, Wi-Fi
 * details and permissions through shadows and then reading the views. Tests cover the details
 * shown for each transport, how a Wi-Fi frequency maps to channel and band, input validation with
 * its error dialogs, starting, stopping and cancelling a run, saving inputs, network-change
 * snackbars, menu logging and focus movement. Runs finish off the main thread, so tests poll with
 * waitFor until the screen reaches the expected state.
 */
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
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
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
        // Robolectric gives each test a fresh application, so saved inputs and granted permissions
        // do not carry from one test to the next.
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Changes only the active network's transport; the screen reads it on its next refresh, so
     * tests follow with setup or pause().resume().
     */
    private void onTransport(int transport) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * A null ssid leaves the SSID unset, as Android reports it without location permission, while
     * the BSSID is still set.
     */
    private void onWifi(String ssid, String bssid, int frequency) {
        onTransport(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wi).setSSID(ssid);
        }
        shadowOf(wi).setBSSID(bssid);
        shadowOf(wi).setNetworkId(1);
        shadowOf(wi).setFrequency(frequency);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
    }

    private static String text(PingTestMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each round
     * so results posted by the run get applied; the final idle and assert fail the test if the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets text only; nothing is checked or saved until the start button is clicked.
     */
    private static void type(PingTestMainActivity activity, String address, String count, String interval) {
        ((EditText) activity.findViewById(R.id.ping_ip_address_value)).setText(address);
        ((EditText) activity.findViewById(R.id.ping_test_times_value)).setText(count);
        ((EditText) activity.findViewById(R.id.ping_retry_interval)).setText(interval);
    }

    @Test
    public void opensOnWifiWithDetailsAndSavedInputs() {
        // Only location is granted, so the SSID is readable while phone state is still missing,
        // which the last assert relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The SSID arrives in quotes, as Android reports it, and the screen must show it without
        // them.
        onWifi("\"MyNet\"", "00:11:22:33:44:55", 2437);
        model.SettingsStore.saveIpAddress(app, "127.0.0.1");
        model.SettingsStore.saveTestTimes(app, "3");
        model.SettingsStore.saveRetryInterval(app, "200");

        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();

        assertEquals("MyNet", text(activity, R.id.ping_ssid_value));
        assertEquals("00:11:22:33:44:55", text(activity, R.id.ping_mac_value));
        // 2437 MHz must map to channel 6 in the 2.4 GHz band.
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

    /**
     * Idles first so a snackbar posted to the main looper is on screen; returns null when none is.
     */
    private static String snackbar(PingTestMainActivity activity) {
        shadowOf(getMainLooper()).idle();
        TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /**
     * A run counts as finished only once the inputs are enabled again and isPinging is false, both
     * together.
     */
    private static boolean idle(PingTestMainActivity activity) {
        return activity.findViewById(R.id.ping_ip_address_value).isEnabled() && !activity.isPinging;
    }

    @Test
    public void channelAndBandComeFromFrequency() {
        onWifi("\"MyNet\"", "00:11:22:33:44:55", 2437);
        // One activity serves every case; pause().resume() makes it reread the Wi-Fi details after
        // each change.
        ActivityController<PingTestMainActivity> controller = Robolectric.buildActivity(PingTestMainActivity.class).setup();
        // Edges of the mapping: 2484 and 2500 still give channel 14 on 2.4 GHz, 4900 and 5190 give
        // 36 and 5900 gives 165 on 5 GHz, while 2399 and 5901 fall outside both ranges and show
        // none for both.
        Object[][] cases = {
                {2484, "14", "2.4 GHz"}, {2500, "14", "2.4 GHz"},
                {4900, "36", "5 GHz"}, {5190, "36", "5 GHz"}, {5900, "165", "5 GHz"},
                {2399, "none", "none"}, {5901, "none", "none"},
        };
        for (Object[] c : cases) {
            onWifi("\"MyNet\"", "00:11:22:33:44:55", (int) c[0]);
            controller.pause().resume();
            assertEquals("channel at " + c[0], c[1], text(controller.get(), R.id.ping_channel_value));
            assertEquals("band at " + c[0], c[2], text(controller.get(), R.id.ping_frequency_band_value));
        }
    }

    @Test
    public void detailsFollowTheTransport() {
        // With phone state granted and a carrier name set, the screen is expected to open on the
        // mobile layout before any transport is set, with the carrier as value and MAC and band as
        // none.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Carrier");
        ActivityController<PingTestMainActivity> controller = Robolectric.buildActivity(PingTestMainActivity.class).setup();
        PingTestMainActivity activity = controller.get();
        assertEquals("SIM operator", text(activity, R.id.ping_ssid_title));
        assertEquals("Carrier", text(activity, R.id.ping_ssid_value));
        assertEquals("none", text(activity, R.id.ping_mac_value));
        assertEquals("none", text(activity, R.id.ping_frequency_band_value));
        // INVISIBLE rather than GONE, so the RSSI view keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ping_rssi_value).getVisibility());

        // Ethernet brings back the SSID title with none as value and shows the RSSI view again.
        onTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        controller.pause().resume();
        assertEquals("SSID", text(activity, R.id.ping_ssid_title));
        assertEquals("none", text(activity, R.id.ping_ssid_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ping_rssi_value).getVisibility());

        // Wi-Fi without location permission: Android hides the SSID but not the BSSID
        onWifi(null, "00:11:22:33:44:55", 2437);
        controller.pause().resume();
        assertEquals("No location permission", text(activity, R.id.ping_ssid_value));
        assertEquals("No location permission", text(activity, R.id.ping_mac_value));

        // Wi-Fi transport but no Wi-Fi connection
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // A blank WifiInfo while the transport is still Wi-Fi must show none for both SSID and
        // channel.
        controller.pause().resume();
        assertEquals("none", text(activity, R.id.ping_ssid_value));
        assertEquals("none", text(activity, R.id.ping_channel_value));
    }

    @Test
    public void runPingsCountTimesAndRestoresControls() throws InterruptedException {
        onWifi("\"MyNet\"", "00:11:22:33:44:55", 2437);
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        // Three attempts 200 ms apart at the loopback address, all expected to succeed.
        type(activity, "127.0.0.1", "3", "200");

        // The click is handled synchronously, so the disabled inputs, the second icon and the
        // saved count can be checked before the run ends.
        activity.startButton.performClick();

        assertFalse(activity.findViewById(R.id.ping_ip_address_value).isEnabled());
        assertEquals(activity.playPauseIcons[1], activity.startButton.getDrawable());
        assertEquals("3", new model.PingSettings().getTestTimes(app));
        // Both conditions are awaited together, because the trial count can reach 3 a moment
        // before the controls are restored.
        waitFor(() -> idle(activity) && "3".equals(text(activity, R.id.ping_trial_times_value)));
        assertEquals("3", text(activity, R.id.ping_success_times_value));
        // onWifi sets no signal level, and the test expects -127 as the RSSI shown.
        assertEquals("-127", text(activity, R.id.ping_rssi_value));
        assertEquals(activity.playPauseIcons[0], activity.startButton.getDrawable());
    }

    @Test
    public void pressingAgainStopsTheRun() throws InterruptedException {
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        // 99999 attempts would outlast the test, so the run is still going when the button is
        // pressed again.
        type(activity, "127.0.0.1", "99999", "200");
        activity.startButton.performClick();
        // Waiting for the first result proves the run started before it is stopped.
        waitFor(() -> "1".equals(text(activity, R.id.ping_trial_times_value)));

        activity.startButton.performClick();

        waitFor(() -> idle(activity));
        assertEquals(activity.playPauseIcons[0], activity.startButton.getDrawable());
        String trials = text(activity, R.id.ping_trial_times_value);
        // 500 ms covers more than two 200 ms intervals, so a run that had not stopped would have
        // moved the trial count by now.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(trials, text(activity, R.id.ping_trial_times_value));
    }

    @Test
    public void badInputsShowTheirErrorAndNothingRuns() {
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        // Each row is address, count, interval and expected message: an octet over 255 or only
        // three octets fail, the count must be 1 to 99999 and the interval 10 to 30000 ms, and
        // empty or eleven-digit values, too large for an int, fail the same checks.
        String[][] cases = {
                {"256.0.0.1", "3", "200", "Enter an IPv4 address such as 127.0.0.1."},
                {"127.0.0", "3", "200", "Enter an IPv4 address such as 127.0.0.1."},
                {"127.0.0.1", "0", "200", "Enter a count from 1 to 99999."},
                {"127.0.0.1", "100000", "200", "Enter a count from 1 to 99999."},
                {"127.0.0.1", "", "200", "Enter a count from 1 to 99999."},
                {"127.0.0.1", "99999999999", "200", "Enter a count from 1 to 99999."},
                {"127.0.0.1", "3", "9", "Enter an interval from 10 to 30000 ms."},
                {"127.0.0.1", "3", "30001", "Enter an interval from 10 to 30000 ms."},
                {"127.0.0.1", "3", "", "Enter an interval from 10 to 30000 ms."},
                {"127.0.0.1", "3", "99999999999", "Enter an interval from 10 to 30000 ms."},
        };
        for (String[] c : cases) {
            type(activity, c[0], c[1], c[2]);
            activity.startButton.performClick();
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[3], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Dismissed so each case starts with no dialog open.
            dialog.dismiss();
            assertFalse(activity.isPinging);
        }
        // Rejected input is never saved, so the address key still reads back empty.
        assertEquals("", new model.PingSettings().getIpAddress(app));
    }

    @Test
    public void boundsAreAcceptedAndEthernetShowsNoSignal() throws InterruptedException {
        onTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        // The lowest accepted values, count 1 and interval 10, must start without any dialog.
        type(activity, "127.0.0.1", "1", "10");
        activity.startButton.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> idle(activity) && "1".equals(text(activity, R.id.ping_trial_times_value)));
        // Ethernet has no signal to show, so the RSSI stays none even after a result arrives.
        assertEquals("none", text(activity, R.id.ping_rssi_value));

        // The highest accepted values must start a run, and the interval is saved as typed.
        type(activity, "127.0.0.1", "99999", "30000");
        activity.startButton.performClick();
        assertTrue(activity.isPinging);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("30000", new model.PingSettings().getRetryInterval(app));
        // Stops the long run so it does not keep going after the test ends.
        activity.startButton.performClick();
    }

    @Test
    public void noNetworkShowsSnackbarAndNothingRuns() {
        // No active network at launch: the screen shows a snackbar, and a start press neither runs
        // nor saves.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<PingTestMainActivity> controller = Robolectric.buildActivity(PingTestMainActivity.class).setup();
        PingTestMainActivity activity = controller.get();
        assertEquals("No network connection", snackbar(activity));

        type(activity, "127.0.0.1", "3", "200");
        activity.startButton.performClick();
        assertFalse(activity.isPinging);
        assertEquals("", new model.PingSettings().getIpAddress(app));
    }

    @Test
    public void networkChangesRefreshDetailsAndShowSnackbar() {
        ActivityController<PingTestMainActivity> controller = Robolectric.buildActivity(PingTestMainActivity.class).setup();
        PingTestMainActivity activity = controller.get();
        // Takes the one callback the activity registered and calls it directly, as the system
        // would on a network change.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Reporting the network the screen already shows must not raise a snackbar.
        callback.onAvailable(cm.getActiveNetwork());
        assertNull(snackbar(activity));

        // 5180 MHz must give channel 36 in the details the callback refreshes.
        onWifi("\"Other\"", "66:77:88:99:aa:bb", 5180);
        callback.onAvailable(cm.getActiveNetwork());
        assertEquals("Connected to Wi-Fi", snackbar(activity));
        assertEquals("Other", text(activity, R.id.ping_ssid_value));
        assertEquals("36", text(activity, R.id.ping_channel_value));

        // The lost message names the transport last seen, Wi-Fi here and the mobile network below.
        callback.onLost(cm.getActiveNetwork());
        assertEquals("Wi-Fi disconnected", snackbar(activity));

        onTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        callback.onAvailable(cm.getActiveNetwork());
        assertEquals("Connected to the mobile network", snackbar(activity));
        assertEquals("SIM operator", text(activity, R.id.ping_ssid_title));
        callback.onLost(cm.getActiveNetwork());
        assertEquals("Mobile network disconnected", snackbar(activity));

        // Destroying the activity must unregister its callback, leaving none with the connectivity
        // service.
        controller.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void menuItemRecordsAnalyticsEvent() {
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.ping_menu_item).isVisible());
        shadowOf(activity).clickMenuItem(R.id.ping_menu_item);
        // Matches the exact message logged under the AnalyticsTracker tag, so any change to that
        // text fails this test.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("AnalyticsTracker").stream()
                .anyMatch(log -> log.msg.equals("event 2.3.6.2")));
    }

    @Test
    public void backCancelsRunAndClearsResults() throws InterruptedException {
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        type(activity, "127.0.0.1", "99999", "200");
        activity.startButton.performClick();
        waitFor(() -> "1".equals(text(activity, R.id.ping_trial_times_value)));

        // Back must clear the three result fields at once, while the run may take a moment to
        // stop, hence the wait afterwards.
        activity.onBackPressed();

        assertEquals("none", text(activity, R.id.ping_rssi_value));
        assertEquals("none", text(activity, R.id.ping_success_times_value));
        assertEquals("none", text(activity, R.id.ping_trial_times_value));
        waitFor(() -> !activity.isPinging);
    }

    @Test
    public void enterInAddressMovesFocusToCount() {
        PingTestMainActivity activity = Robolectric.buildActivity(PingTestMainActivity.class).setup().get();
        View address = activity.findViewById(R.id.ping_ip_address_value);
        address.requestFocus();
        // Sends both down and up, as a real key press does, so the move happens whichever event
        // the view acts on.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.findViewById(R.id.ping_test_times_value).isFocused());
    }
}
