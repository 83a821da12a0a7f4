/*
 * Lays its children out as a grid of equal cells whose column count follows the width: 2 below
 * 480dp, 3 up to 700dp, 4 beyond. onMeasure rebuilds every child's params only when the width or
 * child count changes, and onViewAdded forces that rebuild by clearing the cached count.
 */
package app.pos;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

public final class AdaptiveGridLayout extends GridLayout {
    public int lastWidth;
    public int lastChildCount;

    public AdaptiveGridLayout(Context context) {
        super(context);
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        lastChildCount = -1;
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Child params are rebuilt only when the width or the children change, not on every
        // measure; an added child clears lastChildCount.
        if (width > 0 && (width != lastWidth || getChildCount() != lastChildCount)) {
            lastWidth = width; lastChildCount = getChildCount();
            float density = getResources().getDisplayMetrics().density;
            float dp = width / density;
            int columns = dp >= 700f ? 4 : dp >= 480f ? 3 : 2;
            // Clearing the column count first keeps GridLayout from checking the new child specs
            // against the old count, such as column 3 while only 2 columns were set.
            setColumnCount(UNDEFINED);
            int gap = Math.round(6f * density);
            int cell = Math.max(1, width / columns - gap * 2);
            // Example: a width of 1080px at density 2.625 is about 411dp, which gives 2 columns.
            // The gap is 16 and the cell is 1080/2 - 32 = 508. At font scale 1 the content height
            // is round(148 × 2.625) = 389, so each cell is 897 high.
            int contentHeight = Math.round((132f * getResources().getConfiguration().fontScale + 16f) * density);
            int height = cell + contentHeight;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                LayoutParams params = new LayoutParams(
                        GridLayout.spec(index / columns), GridLayout.spec(index % columns));
                params.width = cell; params.height = height; params.setMargins(gap, gap, gap, gap);
                child.setLayoutParams(params);
            }
            setColumnCount(columns);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
