/*
 * Shows a scrolling list where each row is one entry of the license_names string array, a blank
 * line, then the license_notices entry at the same index. The constructor converts a fixed 16 dp
 * padding to pixels and passes it to the abstract createItem, so a subclass picks the adapter
 * while the padding stays the same. The adapter reads both arrays once, keeps them, and builds or
 * reuses one row view per position.
 */
package licenseview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelin.autoid.pingtool.R;

/**
 * A list of the open-source programs the app uses, each with its licence notice. The programs
 * and notices are the string arrays license_names and license_notices.
 */
public abstract class LicenseListView extends ListView {
    private static final int ITEM_PADDING_DP = 16;

    public LicenseListView(Context context) {
        this(context, null);
    }

    public LicenseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyDimension scales by screen density and the cast drops any fraction, so 16 dp at
        // density 1.33 becomes 21.28 and then 21 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_PADDING_DP,
                context.getResources().getDisplayMetrics());
        // Runs inside the constructor, before a subclass's own field initialisers, so createItem
        // must not rely on subclass fields.
        setAdapter(createItem(context, padding));
    }

    /**
     * @param padding the item padding in pixels
     */
    protected abstract LicenseListItem createItem(Context context, int padding);

    public static class LicenseListItem extends BaseAdapter {
        protected final Context context;
        private final int padding;
        private final String[] names;
        private final String[] notices;

        public LicenseListItem(Context context, int padding) {
            this.context = context;
            this.padding = padding;
            // Rows pair the two arrays by index, so license_notices needs at least as many entries
            // as license_names, which alone sets the count.
            this.names = context.getResources().getStringArray(R.array.license_names);
            this.notices = context.getResources().getStringArray(R.array.license_notices);
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.license_item, parent, false);
            TextView text = view.findViewById(R.id.licenseText);
            // Set on every call, recycled views included, so every row carries the same padding.
            text.setPadding(padding, padding, padding, padding);
            text.setText(names[position] + "\n\n" + notices[position]);
            return view;
        }
    }
}
