package app.pos;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A text run of a bitmap receipt, drawn at x on the given baseline.
 */
public final class ReceiptTextItem implements CanvasDrawer {
    public final String text;
    public final float x;
    public final float baseline;
    public final Paint paint;

    public ReceiptTextItem(String text, float x, float baseline, Paint paint) {
        this.text = text;
        this.x = x;
        this.baseline = baseline;
        this.paint = paint;
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawText(text, x, baseline, paint);
    }
}
