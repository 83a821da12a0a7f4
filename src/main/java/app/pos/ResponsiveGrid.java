package app.pos;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/** Grid with two columns when each can be at least the given width in dp, otherwise one. */
public final class ResponsiveGrid extends GridLayout {
    public final int minColumnWidth;
    public int lastWidth = -1;
    public int lastChildCount = -1;

    public ResponsiveGrid(Context context, int dp) {
        super(context);
        minColumnWidth = dp;
        setUseDefaultMargins(false);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        lastChildCount = -1;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
        // Unchanged width and children keep the earlier row, column and size assignments; an
        // added child clears lastChildCount so that it gets its own.
        if (width == lastWidth && getChildCount() == lastChildCount) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        lastWidth = width;
        lastChildCount = getChildCount();
        int gap = Math.round(12 * density);
        // Example: minColumnWidth 160 at density 2 needs 640 + 24 = 664px for two columns; a
        // single child always gets one.
        int columns = getChildCount() <= 1 ? 1
                : width >= Math.round(minColumnWidth * 2 * density) + gap ? 2 : 1;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams p = (LayoutParams) getChildAt(i).getLayoutParams();
            p.rowSpec = spec(i / columns);
            int column = i % columns;
            p.columnSpec = spec(column);
            // Gaps come out of the width before splitting; at least 1px so a narrow grid never
            // gives zero width.
            p.width = Math.max(1, (width - gap * (columns - 1)) / columns);
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);
            // Gap only left of the second column and above rows after the first.
            p.setMargins(column == 0 ? 0 : gap, i < columns ? 0 : gap, 0, 0);
        }
        // Set after every child's specs fit the new column count.
        setColumnCount(columns);
        super.onMeasure(widthSpec, heightSpec);
    }
}
