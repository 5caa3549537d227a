/*
 * Shows the same license list as LicenseActivity but has no back-navigation handling, for use from
 * OS settings. onCreate makes an OsSettingLicenseView the content, and its createItem supplies
 * items that recolor each row's license text to the theme's primary text color. The view has only
 * a Context constructor, so it can be created in code but not inflated from layout XML.
 */
package com.fendelin.autoid.launcher.base.license;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendelin.autoid.pingtool.R;

import licenseview.LicenseListView;
import licenseview.LicenseListView.LicenseListItem;
import logging.AppLogger;

/**
 * Widget LicenseActivityForOsSetting.
 * Displays the list of licensed open source programs.
 * <p>
 * OS設定用
 */
public class LicenseActivityForOsSetting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar);
        AppLogger.log("View License");
        setContentView(new OsSettingLicenseView(this));
    }

    public static class OsSettingLicenseView extends LicenseListView {

        public OsSettingLicenseView(Context context) {
            super(context);
        }

        @Override
        protected LicenseListItem createItem(final Context context, final int padding) {
            return new OsSettingLicenseItem(context, padding);
        }

        protected static class OsSettingLicenseItem extends LicenseListItem {

            public OsSettingLicenseItem(final Context context, final int padding) {
                super(context, padding);
            }

            /**
             * Resolves one theme attribute to a ColorStateList and recycles the TypedArray after
             * reading, since the array must not be used once recycled.
             */
            public static ColorStateList resolveColorStateAttr(Context context, int attr) {
                TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
                ColorStateList colorStateList = typedArray.getColorStateList(typedArray.getIndex(0));
                typedArray.recycle();
                return colorStateList;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                Resources resources = v.getResources();

                TextView textView = v.findViewById(R.id.licenseText);
                // Both the row's resources and a licenseText view must be present before
                // recoloring. Rows without that view are returned unchanged.
                if (resources != null && textView != null) {
                    // テキストの色をテーマで変化させる
                    textView.setTextColor(resolveColorStateAttr(context, android.R.attr.textColorPrimary));
                }

                return v;
            }
        }
    }
}
