/*
 * Checks that NumberPickerPreference turns an XML defaultValue of "42" into the String "42" rather
 * than a number.
 */
package com.fendelin.autoid.launcher.base.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerPreferenceTest {

    @Test
    public void readsDefaultValueAsString() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the attribute set in code, so the check needs no layout or preference XML.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.defaultValue, "42")
                .build();
        NumberPickerPreference preference = new NumberPickerPreference(context, attrs);
        // The TypedArray holds only the one requested attribute, so index 0 is defaultValue; it is
        // recycled afterwards as the platform expects.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.defaultValue});
        assertEquals("42", preference.onGetDefaultValue(a, 0));
        a.recycle();
    }
}
