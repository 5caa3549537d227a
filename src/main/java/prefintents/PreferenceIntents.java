/*
 * Defines an intent protocol for reading and writing preferences from outside: eight get and put
 * actions, four extras, matchers that test an intent's action, readers for its extras, and senders
 * for the answer. A handler first tells which action arrived with the is methods, reads the key,
 * value and file name, then answers through the sender for the same type, passing the request's
 * action back so the caller can pair answer with request. The value extra holds the new value for
 * a put and the fallback for a get.
 */
package prefintents;

import android.content.Context;
import android.content.Intent;

/**
 * The intents through which other apps read and write this app's SharedPreferences.
 * <p>
 * A request names one of the actions below, the key, the value (for a get, the default), and
 * optionally the preferences file name ("" or none: the default SharedPreferences). The answer is
 * a broadcast with the request's action, the key, the value and the answering app's package name.
 */
public final class PreferenceIntents {
    public static final String ACTION_GET_BOOLEAN = "com.fendelin.autoid.pingtool.action.GET_BOOLEAN";
    public static final String ACTION_GET_STRING = "com.fendelin.autoid.pingtool.action.GET_STRING";
    public static final String ACTION_GET_INT = "com.fendelin.autoid.pingtool.action.GET_INT";
    public static final String ACTION_GET_LONG = "com.fendelin.autoid.pingtool.action.GET_LONG";
    public static final String ACTION_PUT_BOOLEAN = "com.fendelin.autoid.pingtool.action.PUT_BOOLEAN";
    public static final String ACTION_PUT_STRING = "com.fendelin.autoid.pingtool.action.PUT_STRING";
    public static final String ACTION_PUT_INT = "com.fendelin.autoid.pingtool.action.PUT_INT";
    public static final String ACTION_PUT_LONG = "com.fendelin.autoid.pingtool.action.PUT_LONG";

    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_PREFS_NAME = "prefsName";
    public static final String EXTRA_PACKAGE_NAME = "packageName";

    private PreferenceIntents() {
    }

    /**
     * Each matcher compares the constant against the action, so an intent with no action gives
     * false instead of throwing.
     */
    public static boolean isGetBoolean(Intent intent) {
        return ACTION_GET_BOOLEAN.equals(intent.getAction());
    }

    public static boolean isGetString(Intent intent) {
        return ACTION_GET_STRING.equals(intent.getAction());
    }

    public static boolean isGetInt(Intent intent) {
        return ACTION_GET_INT.equals(intent.getAction());
    }

    public static boolean isGetLong(Intent intent) {
        return ACTION_GET_LONG.equals(intent.getAction());
    }

    public static boolean isPutBoolean(Intent intent) {
        return ACTION_PUT_BOOLEAN.equals(intent.getAction());
    }

    public static boolean isPutString(Intent intent) {
        return ACTION_PUT_STRING.equals(intent.getAction());
    }

    public static boolean isPutInt(Intent intent) {
        return ACTION_PUT_INT.equals(intent.getAction());
    }

    public static boolean isPutLong(Intent intent) {
        return ACTION_PUT_LONG.equals(intent.getAction());
    }

    public static String getKey(Intent intent) {
        return intent.getStringExtra(EXTRA_KEY);
    }

    /**
     * For a get request this extra holds the caller's default; defaultValue applies only when the
     * request carried no value at all.
     */
    public static boolean getBooleanValue(Intent intent, boolean defaultValue) {
        return intent.getBooleanExtra(EXTRA_VALUE, defaultValue);
    }

    /**
     * Has no fallback: a request without a value extra yields null.
     */
    public static String getStringValue(Intent intent) {
        return intent.getStringExtra(EXTRA_VALUE);
    }

    public static int getIntValue(Intent intent, int defaultValue) {
        return intent.getIntExtra(EXTRA_VALUE, defaultValue);
    }

    public static long getLongValue(Intent intent, long defaultValue) {
        return intent.getLongExtra(EXTRA_VALUE, defaultValue);
    }

    /**
     * Turns a missing file name into "", so callers handle one value for the default preferences
     * and never see null.
     */
    public static String getPrefsName(Intent intent) {
        String prefsName = intent.getStringExtra(EXTRA_PREFS_NAME);
        return prefsName == null ? "" : prefsName;
    }

    /**
     * Builds the part every answer shares: the request's action, its key and the given package
     * name; each typed sender adds the value.
     */
    private static Intent answer(String packageName, String action, String key) {
        return new Intent(action).putExtra(EXTRA_PACKAGE_NAME, packageName).putExtra(EXTRA_KEY, key);
    }

    /**
     * The four senders differ only in the value's type, which picks the putExtra overload and so
     * which getXxxExtra a receiver must use to read it back.
     */
    public static void broadcastBoolean(Context context, String packageName, String action, String key, boolean value) {
        context.sendBroadcast(answer(packageName, action, key).putExtra(EXTRA_VALUE, value));
    }

    public static void broadcastString(Context context, String packageName, String action, String key, String value) {
        context.sendBroadcast(answer(packageName, action, key).putExtra(EXTRA_VALUE, value));
    }

    public static void broadcastInt(Context context, String packageName, String action, String key, int value) {
        context.sendBroadcast(answer(packageName, action, key).putExtra(EXTRA_VALUE, value));
    }

    public static void broadcastLong(Context context, String packageName, String action, String key, long value) {
        context.sendBroadcast(answer(packageName, action, key).putExtra(EXTRA_VALUE, value));
    }
}
