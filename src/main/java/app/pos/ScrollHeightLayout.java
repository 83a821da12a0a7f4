/*
 * Recomputes the nested scroll view's height cap on every measure pass, before its children are
 * measured with it.
 */
package app.pos;

import android.content.Context;
import android.widget.LinearLayout;

/** Caps the nested scroll view at 35% of the available height, at most 240dp. */
public final class ScrollHeightLayout extends LinearLayout {
    public MaxHeightScrollView scroll;
    public ScrollHeightLayout(Context context) { super(context); }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        if (scroll != null) {
            int available = MeasureSpec.getSize(heightSpec);
            int fixedMaximum = Math.round(240f * getResources().getDisplayMetrics().density);
            // With density 2 the fixed cap is 480; 1000 available gives 350, 2000 gives 700 then
            // 480, and a spec of size 0 gives the floor of 1.
            scroll.maxHeight = Math.max(1, Math.min(fixedMaximum, Math.round(available * 0.35f)));
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
