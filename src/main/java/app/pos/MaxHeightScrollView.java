/*
 * Rewrites the height spec as AT_MOST a limit before normal ScrollView measuring; maxHeight starts
 * at 0, so the view measures no taller than 0 until a caller sets it.
 */
package app.pos;

import android.content.Context;
import android.widget.ScrollView;

/** Scroll view whose height is capped at maxHeight. */
public final class MaxHeightScrollView extends ScrollView {
    public int maxHeight;

    public MaxHeightScrollView(Context context) { super(context); }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // An UNSPECIFIED parent offers no usable size, so maxHeight alone applies; otherwise 300
        // offered with maxHeight 200 gives 200.
        int limit = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }
}
