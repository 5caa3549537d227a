/*
 * Reads and writes single SharedPreferences values on request from started Intents, then
 * broadcasts the result back. Each onStartCommand checks which of eight get/put operations the
 * Intent encodes, takes the key, preference file name and value or default from it, and runs the
 * matching read or write helper. It then broadcasts the value with the request's action and key,
 * and stops the service. Every helper resolves its store through getPreferencesFor, so all
 * operations share one rule for choosing the file. The service cannot be bound and keeps no state
 * between requests.
 */
package com.fendelin.autoid.launcher.base.multiuser;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.preference.PreferenceManager;

import prefintents.PreferenceIntents;

/**
 * MultiUserPreferencesService
 * 他ユーザの SharedPreferences を外部アプリから r/w する
 */
public class MultiUserPreferencesService extends Service {

    /**
     * Each read returns the caller's default when the key is missing from the chosen store.
     */
    private boolean readBoolean(Context context, String prefName, String key, boolean defVal) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        return pref.getBoolean(key, defVal);
    }

    private int readInt(Context context, String prefName, String key, int defVal) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        return pref.getInt(key, defVal);
    }

    private long readLong(Context context, String prefName, String key, long defVal) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        return pref.getLong(key, defVal);
    }

    /**
     * An empty name selects the app's default preferences, and any other name opens that private
     * named file. For example, "" reads the default store, while "net" reads the file "net". A
     * null name throws a NullPointerException, because equals is called on it.
     */
    private SharedPreferences getPreferencesFor(Context context, String prefName) {
        return prefName.equals("") ?
                PreferenceManager.getDefaultSharedPreferences(context) :
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private String readString(Context context, String prefName, String key, String defVal) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        return pref.getString(key, defVal);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. A read
     * made right afterwards therefore sees the new value even before it is saved.
     */
    private void writeBoolean(Context context, String prefName, String key, boolean val) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    private void writeInt(Context context, String prefName, String key, int val) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    private void writeLong(Context context, String prefName, String key, long val) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    private void writeString(Context context, String prefName, String key, String val) {
        SharedPreferences pref = getPreferencesFor(context, prefName);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Returning null refuses binding, so the service can only be driven through startService
     * Intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The checks run in order and only the first match is handled, so an Intent matching none
        // of them is ignored and the service simply stops. Gets come before puts.
        if (PreferenceIntents.isGetBoolean(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : getBoolean");
            String key = PreferenceIntents.getKey(intent);
            // When the request carries no value, false is the default returned for a missing key.
            // The int and long branches use 0 in the same way.
            boolean defaultVal = PreferenceIntents.getBooleanValue(intent, false);
            String prefName = PreferenceIntents.getPrefsName(intent);

            boolean boolValue = readBoolean(getApplicationContext(), prefName, key, defaultVal);

            // The reply uses this app's package name and repeats the request's action and key,
            // followed by the value read.
            PreferenceIntents.broadcastBoolean(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, boolValue);
        } else if (PreferenceIntents.isGetString(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : getString");
            String key = PreferenceIntents.getKey(intent);
            String defaultVal = PreferenceIntents.getStringValue(intent);
            String prefName = PreferenceIntents.getPrefsName(intent);

            String stringValue = readString(getApplicationContext(), prefName, key, defaultVal);

            PreferenceIntents.broadcastString(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, stringValue);
        } else if (PreferenceIntents.isGetInt(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : getInt");
            String key = PreferenceIntents.getKey(intent);
            int defaultVal = PreferenceIntents.getIntValue(intent, 0);
            String prefName = PreferenceIntents.getPrefsName(intent);

            int intValue = readInt(getApplicationContext(), prefName, key, defaultVal);

            PreferenceIntents.broadcastInt(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, intValue);
        } else if (PreferenceIntents.isGetLong(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : getLong");
            String key = PreferenceIntents.getKey(intent);
            long defaultVal = PreferenceIntents.getLongValue(intent, 0);
            String prefName = PreferenceIntents.getPrefsName(intent);

            long longValue = readLong(getApplicationContext(), prefName, key, defaultVal);

            PreferenceIntents.broadcastLong(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, longValue);
        } else if (PreferenceIntents.isPutBoolean(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : putBoolean");
            String key = PreferenceIntents.getKey(intent);
            boolean value = PreferenceIntents.getBooleanValue(intent, false);
            String prefName = PreferenceIntents.getPrefsName(intent);

            // The broadcast comes after writeBoolean, so by the time it is sent the in-memory
            // preferences already hold the value. The value it carries is the one requested, not
            // one read back from the store.
            writeBoolean(getApplicationContext(), prefName, key, value);

            //set完了後にcallbackする
            PreferenceIntents.broadcastBoolean(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, value);
        } else if (PreferenceIntents.isPutString(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : putString");
            String key = PreferenceIntents.getKey(intent);
            String value = PreferenceIntents.getStringValue(intent);
            String prefName = PreferenceIntents.getPrefsName(intent);

            writeString(getApplicationContext(), prefName, key, value);

            //set完了後にcallbackする
            PreferenceIntents.broadcastString(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, value);
        } else if (PreferenceIntents.isPutInt(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : putInt");
            String key = PreferenceIntents.getKey(intent);
            int value = PreferenceIntents.getIntValue(intent, 0);
            String prefName = PreferenceIntents.getPrefsName(intent);

            writeInt(getApplicationContext(), prefName, key, value);

            //set完了後にcallbackする
            PreferenceIntents.broadcastInt(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, value);
        } else if (PreferenceIntents.isPutLong(intent)) {
            Log.d(MultiUserPreferencesService.class.getSimpleName(), "onStartCommand : putLong");
            String key = PreferenceIntents.getKey(intent);
            long value = PreferenceIntents.getLongValue(intent, 0);
            String prefName = PreferenceIntents.getPrefsName(intent);

            writeLong(getApplicationContext(), prefName, key, value);

            //set完了後にcallbackする
            PreferenceIntents.broadcastLong(getApplicationContext(), getApplication().getPackageName(),
                    intent.getAction(), key, value);
        }

        // Stopping after each request keeps the service alive only while a single command is
        // handled.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
