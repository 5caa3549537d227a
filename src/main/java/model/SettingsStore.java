/*
 * Stores the ping screen's three inputs as strings in the default SharedPreferences under fixed
 * keys; the keys and preferences() are package-visible so PingSettings reads from exactly the same
 * place.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Saves the ping screen's three inputs, as typed, in the default SharedPreferences.
 */
public class SettingsStore {
    static final String KEY_IP_ADDRESS = "ping_ip_address";
    static final String KEY_TEST_TIMES = "ping_test_times";
    static final String KEY_RETRY_INTERVAL = "ping_retry_interval";

    static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void save(Context context, String key, String value) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a read straight afterwards through PingSettings already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void saveIpAddress(Context context, String value) {
        save(context, KEY_IP_ADDRESS, value);
    }

    public static void saveTestTimes(Context context, String value) {
        save(context, KEY_TEST_TIMES, value);
    }

    public static void saveRetryInterval(Context context, String value) {
        save(context, KEY_RETRY_INTERVAL, value);
    }
}
