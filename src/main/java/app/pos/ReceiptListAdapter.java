/*
 * Supplies ProductRow entries from rows to a list view. SKU rows (type 1) are the only enabled
 * rows and are drawn by a ProductRow2 holder. All other rows are TextViews styled by type. Item
 * ids come from idByKey by row key, and hasStableIds reports true.
 */
package app.pos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// 商品列表适配器：rowType 1 为可点击的 SKU 行，其余为文字行。
public final class ReceiptListAdapter extends BaseAdapter {
    public final MainActivity activity;
    public final ArrayList items = new ArrayList();
    public final ArrayList rows = new ArrayList();
    public final HashMap indexById = new HashMap();
    public final LinkedHashMap sectionsByKey = new LinkedHashMap();
    public final HashMap idByKey = new HashMap();
    public long version;

    public ReceiptListAdapter(MainActivity activity) { this.activity = activity; }

    public final boolean areAllItemsEnabled() { return false; }

    public final int getCount() { return rows.size(); }

    public final Object getItem(int position) { return rows.get(position); }

    /**
     * Every row's rowKey needs an entry in idByKey. A missing key unboxes null and throws.
     */
    public final long getItemId(int position) { return ((Long)idByKey.get(((ProductRow)rows.get(position)).rowKey)); }

    public final boolean hasStableIds() { return true; }

    /**
     * getItemViewType returns rowType directly, so every rowType must lie between 0 and 3.
     */
    public final int getViewTypeCount() { return 4; }

    public final int getItemViewType(int position) { return ((ProductRow)rows.get(position)).rowType; }

    public final boolean isEnabled(int position) { return ((ProductRow)rows.get(position)).rowType == 1; }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ProductRow row = (ProductRow)rows.get(position);
        MainActivity host = activity;
        if (row.rowType == 1) {
            // A recycled view for type 1 must carry its ProductRow2 in its tag. Lists reuse views
            // only within the same view type, so text views never reach this cast.
            ProductRow2 holder = convertView == null ? new ProductRow2(activity)
                    : (ProductRow2)convertView.getTag();
            holder.bind(row);
            return holder.container;
        }
        TextView view;
        if (convertView == null) {
            // Type 0 rows use size 17, green and the bold flag. Other text rows use size 14, the
            // muted colour and no bold.
            view = host.createLabel("",
                    row.rowType == 0 ? 17 : 14,
                    row.rowType == 0 ? MainActivity.COLOR_GREEN : MainActivity.COLOR_MUTED,
                    row.rowType == 0);
        } else {
            view = (TextView)convertView;
        }
        // Padding and minimum height are set on every bind, so a reused view gets the current
        // row's height: 42 for type 0, 60 otherwise.
        view.setPadding(host.dpToPx(8), host.dpToPx(10), host.dpToPx(8), host.dpToPx(10));
        view.setMinHeight(host.dpToPx(row.rowType == 0 ? 42 : 60));
        view.setText(row.title);
        return view;
    }

}
