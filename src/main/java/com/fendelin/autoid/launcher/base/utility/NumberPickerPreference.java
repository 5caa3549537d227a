/*
 * A DialogPreference whose default value is read from XML as a String.
 */
package com.fendelin.autoid.launcher.base.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Custom Preference using Number Picker Alert Dialog.
 */
public class NumberPickerPreference extends DialogPreference {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whatever the XML default is, even a number, it is returned as a String.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
