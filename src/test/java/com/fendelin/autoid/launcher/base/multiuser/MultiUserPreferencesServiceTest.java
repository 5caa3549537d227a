/*
 * Drives the preferences service through full start requests under Robolectric and checks both the
 * stored values and the answer broadcast: put and get for each type, the request's default coming
 * back for an unset key, and a named preferences file kept apart from the default one.
 */
package com.fendelin.autoid.launcher.base.multiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import prefintents.PreferenceIntents;

@RunWith(RobolectricTestRunner.class)
public class MultiUserPreferencesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as Android does and returns its answer broadcast. */
    private Intent start(Intent request) {
        // Creates the service and then delivers the request with no flags and start id 1, the
        // order Android itself uses.
        ServiceController<MultiUserPreferencesService> controller =
                Robolectric.buildService(MultiUserPreferencesService.class, request).create().startCommand(0, 1);
        // Every request must end with the service stopping itself, so a handler that forgets to
        // stop fails here.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each start adds a broadcast and earlier ones stay in the list, so only the newest is
        // this request's answer.
        return sent.get(sent.size() - 1);
    }

    private static Intent request(String action, String key) {
        return new Intent(action).putExtra(PreferenceIntents.EXTRA_KEY, key);
    }

    @Test
    public void getsAndPutsValuesAndBroadcastsTheAnswer() {
        // Put requests are answered too, with the put action carried back.
        Intent answer = start(request(PreferenceIntents.ACTION_PUT_STRING, "name").putExtra(PreferenceIntents.EXTRA_VALUE, "abc"));
        assertEquals(PreferenceIntents.ACTION_PUT_STRING, answer.getAction());
        assertEquals("abc", PreferenceManager.getDefaultSharedPreferences(app).getString("name", null));

        // This answer is ignored; the get below proves the int was stored as an int.
        start(request(PreferenceIntents.ACTION_PUT_INT, "count").putExtra(PreferenceIntents.EXTRA_VALUE, 7));
        answer = start(request(PreferenceIntents.ACTION_GET_INT, "count"));
        assertEquals(PreferenceIntents.ACTION_GET_INT, answer.getAction());
        assertEquals("count", answer.getStringExtra(PreferenceIntents.EXTRA_KEY));
        assertEquals(7, answer.getIntExtra(PreferenceIntents.EXTRA_VALUE, 0));
        assertEquals(app.getPackageName(), answer.getStringExtra(PreferenceIntents.EXTRA_PACKAGE_NAME));

        answer = start(request(PreferenceIntents.ACTION_GET_STRING, "name"));
        assertEquals("abc", answer.getStringExtra(PreferenceIntents.EXTRA_VALUE));

        // never set: the default given in the request comes back
        answer = start(request(PreferenceIntents.ACTION_GET_BOOLEAN, "flag").putExtra(PreferenceIntents.EXTRA_VALUE, true));
        assertTrue(answer.getBooleanExtra(PreferenceIntents.EXTRA_VALUE, false));

        // a named file, not the default preferences
        start(request(PreferenceIntents.ACTION_PUT_LONG, "big").putExtra(PreferenceIntents.EXTRA_VALUE, 1L << 40)
                .putExtra(PreferenceIntents.EXTRA_PREFS_NAME, "other"));
        // 1L << 40 is 1099511627776, beyond int range, so this proves the value travelled as a
        // long into the file named other.
        assertEquals(1L << 40, app.getSharedPreferences("other", Context.MODE_PRIVATE).getLong("big", 0));
        // The key must be absent from the default preferences, showing the file name was honoured
        // rather than ignored.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains("big"));
        answer = start(request(PreferenceIntents.ACTION_GET_LONG, "big").putExtra(PreferenceIntents.EXTRA_PREFS_NAME, "other"));
        assertEquals(1L << 40, answer.getLongExtra(PreferenceIntents.EXTRA_VALUE, 0));
    }
}
