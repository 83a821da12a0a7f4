/*
 * Draws a scan frame icon with white strokes on a 56-unit grid, mapped to the bounds by translate
 * and scale so it fits any size. Alpha and color filter are kept on the one stroke Paint and each
 * change triggers a redraw.
 */
package app.pos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ScannerIconDrawable extends Drawable {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Draws a scan frame icon on a 56x56 grid scaled to the bounds.
    @Override public void draw(Canvas canvas) {
        // save and restore keep the translate and scale from affecting later drawing on the same
        // canvas.
        canvas.save(); canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 56f, getBounds().height() / 56f);
        // setColor would reset alpha to opaque white, so the alpha set through setAlpha is saved
        // first and reapplied.
        Paint p = strokePaint; int alpha = p.getAlpha(); p.setColor(Color.WHITE); p.setAlpha(alpha); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.4f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        // Each corner is an L of two short strokes around the 6 to 50 frame.
        canvas.drawLine(6,18,6,7,p); canvas.drawLine(6,7,18,7,p); canvas.drawLine(38,7,50,7,p); canvas.drawLine(50,7,50,18,p);
        canvas.drawLine(6,38,6,49,p); canvas.drawLine(6,49,18,49,p); canvas.drawLine(38,49,50,49,p); canvas.drawLine(50,49,50,38,p);
        // Three 9-unit rounded squares fill three quadrants; the lines below sketch the fourth.
        canvas.drawRoundRect(new RectF(16,16,25,25),1,1,p); canvas.drawRoundRect(new RectF(32,16,41,25),1,1,p); canvas.drawRoundRect(new RectF(16,32,25,41),1,1,p);
        canvas.drawLine(33,33,40,33,p); canvas.drawLine(40,33,40,40,p); canvas.drawLine(33,40,35,40,p);
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { strokePaint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { strokePaint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * TRANSLUCENT because only strokes are painted and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
