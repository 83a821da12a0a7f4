/*
 * Draws a small illustration in a fixed 170 by 134 design space, scaled to the view's current
 * size. It first fills a pale disc, then outlines shapes in PaymentQrDialog.accentColor. When
 * checked is true it draws a ring with a check stroke. Otherwise it draws a rounded rectangle
 * holding three squares and a short diagonal, a closed outline path to its right and three short
 * lines in a muted green. The public checked field is read on every onDraw call.
 */
package app.pos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class CheckmarkView extends View {
    /**
     * Setting this field does not request a redraw, so the old picture stays until the view is
     * invalidated.
     */
    public boolean checked;

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pairs with restore at the end, so the scale applied next does not outlast this draw.
        canvas.save();
        // Drawing coordinates are in a 170 x 134 design space
        canvas.scale(getWidth() / 170.0F, getHeight() / 134.0F);
        // A new Paint has fill style by default, which is why the first circle comes out solid.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(220, 231, 220));
        // The centre (85, 67) is the middle of the design space: 170 / 2 and 134 / 2.
        canvas.drawCircle(85.0F, 67.0F, 60.0F, paint);
        // From here on every shape is outlined, and the 3-unit stroke is scaled along with the
        // coordinates.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(PaymentQrDialog.accentColor);
        if (checked) {
            // A 39-unit ring sits inside the 60-unit disc, with the check path inside the ring.
            canvas.drawCircle(85.0F, 67.0F, 39.0F, paint);
            Path path = new Path();
            path.moveTo(63.0F, 67.0F);
            path.lineTo(79.0F, 82.0F);
            path.lineTo(108.0F, 51.0F);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRoundRect(34.0F, 27.0F, 80.0F, 105.0F, 8.0F, 8.0F, paint);
            canvas.drawLine(48.0F, 35.0F, 65.0F, 35.0F, paint);
            canvas.drawLine(51.0F, 96.0F, 63.0F, 96.0F, paint);
            canvas.drawRect(44.0F, 48.0F, 54.0F, 58.0F, paint);
            canvas.drawRect(61.0F, 48.0F, 71.0F, 58.0F, paint);
            canvas.drawRect(44.0F, 65.0F, 54.0F, 75.0F, paint);
            canvas.drawLine(63.0F, 66.0F, 70.0F, 74.0F, paint);
            Path path = new Path();
            path.moveTo(97.0F, 45.0F);
            path.lineTo(124.0F, 45.0F);
            path.cubicTo(149.0F, 45.0F, 149.0F, 70.0F, 129.0F, 75.0F);
            path.lineTo(123.0F, 75.0F);
            path.lineTo(133.0F, 103.0F);
            path.quadTo(132.0F, 112.0F, 120.0F, 108.0F);
            path.lineTo(106.0F, 77.0F);
            path.lineTo(97.0F, 74.0F);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(103.0F, 52.0F, 121.0F, 52.0F, paint);
            // Only the three lines after the custom path use this second colour.
            paint.setColor(Color.rgb(139, 166, 142));
            canvas.drawLine(87.0F, 54.0F, 91.0F, 51.0F, paint);
            canvas.drawLine(86.0F, 64.0F, 92.0F, 64.0F, paint);
            canvas.drawLine(87.0F, 74.0F, 91.0F, 78.0F, paint);
        }
        canvas.restore();
    }

    public CheckmarkView(Context context) {
        super(context);
    }
}
