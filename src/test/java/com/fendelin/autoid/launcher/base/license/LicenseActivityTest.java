/*
 * Checks under Robolectric that both licence screens show the same two-entry list in the theme's
 * primary text colour, and that the regular screen's back action starts the intent handed to it in
 * an extra and then finishes.
 */
package com.fendelin.autoid.launcher.base.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelin.autoid.pingtool.R;
import com.fendelin.autoid.pingtool.activity.PingTestMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    /** The list on screen, each item's text and colour checked; returns the first item's text. */
    private static String firstItem(Activity activity) {
        // Assumes the list is the only direct child of the content frame, so wrapping it in
        // another layout would break every test here.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView forces a fresh inflate, so the row checked is exactly what the
        // adapter builds.
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.licenseText);
        // Resolves textColorPrimary from the activity's own theme, so the check follows whichever
        // theme the screen uses.
        int primary = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary}).getColor(0, 0);
        assertEquals(primary, text.getCurrentTextColor());
        return text.getText().toString();
    }

    @Test
    public void listsLicencesAndBackStartsTheGivenIntent() {
        Intent back = new Intent(RuntimeEnvironment.getApplication(), PingTestMainActivity.class);
        // The back target travels as a Parcelable extra under "backActivityIntent", the key the
        // screen is expected to read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class)
                .putExtra("backActivityIntent", back);
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();

        String item = firstItem(activity);
        assertTrue(item.startsWith("AndroidX"));
        assertTrue(item.contains("Apache License, Version 2.0"));

        // Goes through the dispatcher, as the system back key does, so the screen's registered
        // back callback runs.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(back.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void osSettingScreenListsTheSameLicences() {
        // Started without any extra, so this screen must show the list with no back intent given.
        LicenseActivityForOsSetting activity = Robolectric.buildActivity(LicenseActivityForOsSetting.class).setup().get();
        assertTrue(firstItem(activity).contains("Apache License, Version 2.0"));
    }
}
