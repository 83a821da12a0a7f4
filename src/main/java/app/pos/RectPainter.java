/*
 * Canvas drawer that fills one rectangle with the given paint, shifted 6 units right: its left
 * edge is at 6 and its right edge at right + 6, so right 100 spans x 6 to 106.
 */
package app.pos;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RectPainter implements CanvasDrawer {
    public final float top;
    public final float right;
    public final float bottom;
    public final Paint paint;

    public RectPainter(float top, float right, float bottom, Paint paint) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.paint = paint;
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawRect(6.0f, top, right + 6.0f, bottom, paint);
    }
}
