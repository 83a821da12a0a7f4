/*
 * Scroll listener for the inventory list that hides the soft keyboard once the row holding the
 * focused search field leaves the visible rows.
 */
package app.pos;

import android.view.View;
import android.widget.AbsListView;

import com.jalvalin.pos.MainActivity;

public final class ListScrollListener implements AbsListView.OnScrollListener {
    public final MainActivity activity;

    public ListScrollListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        MainActivity mainActivity = this.activity;
        View view = mainActivity.searchInput;
        if (view != null && view.hasFocus()) {
            // The row comes from the tag on searchInput's parent; a missing tag or an item gone
            // from the adapter gives -1, which always hides it. Example: first 5 and count 8 show
            // 5 to 12, so 13 hides it.
            ProductRow2 row = (ProductRow2) ((View) mainActivity.searchInput.getParent()).getTag();
            int indexOf = row == null ? -1 : mainActivity.inventoryAdapter.items.indexOf(row.boundItem);
            // Hide the keyboard once the focused row scrolls out of view
            if (indexOf < firstVisibleItem || indexOf >= firstVisibleItem + visibleItemCount) {
                mainActivity.hideKeyboard();
            }
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
}
