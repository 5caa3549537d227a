/*
 * Shows the open-source license list in a custom LicenseListView whose rows recolor their license
 * text to the current theme's primary text color. onCreate first installs optional back handling
 * from the launching Intent, then makes a ColoredLicenseView the whole content. ColoredLicenseView
 * only swaps in ColoredLicenseItem through createItem, and each item re-applies the color every
 * time getView builds or reuses a row. When the Intent carries a "backActivityIntent" extra,
 * pressing back opens that Intent instead of returning normally.
 */
package com.fendelin.autoid.launcher.base.license;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.fendelin.autoid.pingtool.R;

import licenseview.LicenseListView;
import licenseview.LicenseListView.LicenseListItem;
import logging.AppLogger;

/**
 * Widget LicenseActivity.
 * Displays the list of licensed open source programs.
 */
public class LicenseActivity extends AppCompatActivity {

    /**
     * Back handling changes only when the launching Intent holds a parcelable
     * "backActivityIntent". If the Intent or that extra is null, nothing is registered and back
     * behaves as usual. Otherwise back starts the stored Intent and then finishes this activity,
     * so it is not left on the stack.
     */
    private void setupBackNavigation(Intent intent) {
        if (intent == null) {
            return;
        }
        final Intent backIntent = intent.getParcelableExtra("backActivityIntent");

        if (backIntent == null) {
            return;
        }
        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(backIntent);
                finish();
            }
        };
        // Tying the callback to this activity as lifecycle owner means it is active only while the
        // activity is started, and it is removed on destroy.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBackNavigation(getIntent());
        setContentView(R.layout.toolbar);
        AppLogger.log("View License");
        setContentView(new ColoredLicenseView(this));
    }

    public static class ColoredLicenseView extends LicenseListView {

        public ColoredLicenseView(Context context) {
            super(context);
        }

        public ColoredLicenseView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected LicenseListItem createItem(final Context context, final int padding) {
            return new ColoredLicenseItem(context, padding);
        }

        protected static class ColoredLicenseItem extends LicenseListItem {

            public ColoredLicenseItem(final Context context, final int padding) {
                super(context, padding);
            }

            /**
             * Reads one theme attribute as a ColorStateList through the context's theme. The
             * TypedArray is recycled only after the value has been read, because a recycled array
             * may not be used again.
             */
            public static ColorStateList resolveColorStateAttr(Context context, int attr) {
                TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
                ColorStateList colorStateList = typedArray.getColorStateList(typedArray.getIndex(0));
                typedArray.recycle();
                return colorStateList;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // The superclass builds or reuses the row. The color is then set on each call, so
                // a recycled row also picks up the current theme color.
                View v = super.getView(position, convertView, parent);
                Resources resources = v.getResources();

                TextView textView = v.findViewById(R.id.licenseText);
                if (resources != null && textView != null) {
                    // テキストの色をテーマで変化させる
                    textView.setTextColor(resolveColorStateAttr(context, android.R.attr.textColorPrimary));
                }

                return v;
            }
        }
    }
}
