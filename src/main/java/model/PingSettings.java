/*
 * Reads back the three ping inputs as the strings SettingsStore saved, using its keys and the same
 * default SharedPreferences; a key never saved yields an empty string, never null.
 */
package model;

import android.content.Context;

/**
 * Reads the inputs that {@link SettingsStore} saved; nothing saved yet reads back empty.
 */
public class PingSettings {

    private String read(Context context, String key) {
        return SettingsStore.preferences(context).getString(key, "");
    }

    public String getIpAddress(Context context) {
        return read(context, SettingsStore.KEY_IP_ADDRESS);
    }

    public String getTestTimes(Context context) {
        return read(context, SettingsStore.KEY_TEST_TIMES);
    }

    public String getRetryInterval(Context context) {
        return read(context, SettingsStore.KEY_RETRY_INTERVAL);
    }
}
