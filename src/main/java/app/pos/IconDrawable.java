/*
 * Stroke-only vector icon chosen by name: the constructor builds one Path in 24x24 grid units, and
 * draw scales that path to fit the drawable's bounds with a round-capped, round-joined outline.
 * Names with no case fall back to a single circle. The path's own bounds are measured once after
 * building and used at draw time to center the shape by its drawn extent, not by the grid origin.
 * Intrinsic size is 24 dp, and alpha and color filter go straight to the shared Paint.
 */
package app.pos;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tight bounds of path in grid units, filled by the constructor and read by draw for
     * centering.
     */
    public final RectF bounds = new RectF();
    /**
     * A display density, not a pixel size; intrinsic width and height are 24 times it, e.g. 72 px
     * at density 3.0.
     */
    public final float size;
    public final Path path;

    public IconDrawable(String name, int color, float density) {
        this.size = density;
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units because draw scales the canvas; drawn 72 px wide (scale 3), the
        // stroke is about 4.95 px.
        this.paint.setStrokeWidth(1.65f);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        // Icons are drawn on a 24x24 grid
        Path path = new Path();
        // A null name throws NullPointerException, since a switch on a String dereferences it.
        switch (name) {
            case "inventory": {
                Path.Direction direction = Path.Direction.CW;
                path.addRect(4.0f, 7.0f, 20.0f, 21.0f, direction);
                path.addRect(3.0f, 3.0f, 21.0f, 7.0f, direction);
                path.moveTo(9.0f, 12.0f);
                path.lineTo(15.0f, 12.0f);
                break;
            }
            case "advice":
                addPolyline(path, 4.0f, 18.0f, 4.0f, 10.0f, 9.0f, 10.0f, 9.0f, 18.0f, 15.0f, 18.0f, 15.0f, 7.0f, 20.0f, 7.0f, 20.0f, 18.0f);
                addPolyline(path, 12.0f, 8.0f, 12.0f, 2.0f, 9.0f, 5.0f, 12.0f, 2.0f, 15.0f, 5.0f);
                break;
            case "logout":
                addPolyline(path, 10.0f, 3.0f, 4.0f, 3.0f, 4.0f, 21.0f, 10.0f, 21.0f);
                addPolyline(path, 9.0f, 12.0f, 21.0f, 12.0f, 17.0f, 8.0f, 21.0f, 12.0f, 17.0f, 16.0f);
                break;
            case "orders":
                addPolyline(path, 6.0f, 3.0f, 15.0f, 3.0f, 19.0f, 7.0f, 19.0f, 21.0f, 6.0f, 21.0f, 6.0f, 3.0f);
                addPolyline(path, 14.0f, 3.0f, 14.0f, 8.0f, 19.0f, 8.0f);
                path.moveTo(9.0f, 12.0f);
                path.lineTo(16.0f, 12.0f);
                path.moveTo(9.0f, 16.0f);
                path.lineTo(16.0f, 16.0f);
                break;
            case "report": {
                Path.Direction direction = Path.Direction.CW;
                path.addRect(3.0f, 14.0f, 7.0f, 21.0f, direction);
                path.addRect(10.0f, 9.0f, 14.0f, 21.0f, direction);
                path.addRect(17.0f, 3.0f, 21.0f, 21.0f, direction);
                break;
            }
            case "search":
                path.addCircle(10.0f, 10.0f, 6.0f, Path.Direction.CW);
                path.moveTo(15.0f, 15.0f);
                path.lineTo(21.0f, 21.0f);
                break;
            case "user-add":
            case "user":
            case "members":
                path.addCircle(10.0f, 7.0f, 3.5f, Path.Direction.CW);
                // The rectangle reaches y 25, past the grid, but only its top half is added:
                // starting at 180° and sweeping 180° clockwise runs from (3,19) over (10,13) to
                // (17,19).
                path.addArc(new RectF(3.0f, 13.0f, 17.0f, 25.0f), 180.0f, 180.0f);
                if (name.equals("user-add")) {
                    // user-add also gets a plus sign centered at (20,13), its arm reaching x 23.
                    path.moveTo(20.0f, 10.0f);
                    path.lineTo(20.0f, 16.0f);
                    path.moveTo(17.0f, 13.0f);
                    path.lineTo(23.0f, 13.0f);
                }
                break;
            case "qr": {
                Path.Direction direction = Path.Direction.CW;
                path.addRect(3.0f, 3.0f, 9.0f, 9.0f, direction);
                path.addRect(15.0f, 3.0f, 21.0f, 9.0f, direction);
                path.addRect(3.0f, 15.0f, 9.0f, 21.0f, direction);
                addPolyline(path, 15.0f, 13.0f, 15.0f, 17.0f, 20.0f, 17.0f, 20.0f, 21.0f);
                addPolyline(path, 12.0f, 21.0f, 15.0f, 21.0f, 15.0f, 19.0f);
                path.moveTo(20.0f, 12.0f);
                path.lineTo(20.0f, 14.0f);
                break;
            }
            case "cart": {
                addPolyline(path, 2.0f, 3.0f, 5.0f, 3.0f, 8.0f, 16.0f, 20.0f, 16.0f, 22.0f, 6.0f, 6.0f, 6.0f);
                Path.Direction direction = Path.Direction.CW;
                path.addCircle(10.0f, 21.0f, 1.0f, direction);
                path.addCircle(18.0f, 21.0f, 1.0f, direction);
                break;
            }
            case "sale":
                path.moveTo(5.0f, 3.0f);
                path.lineTo(5.0f, 10.0f);
                path.moveTo(8.0f, 3.0f);
                path.lineTo(8.0f, 10.0f);
                path.moveTo(11.0f, 3.0f);
                path.lineTo(11.0f, 10.0f);
                // The round rectangle overlaps the three tine strokes between y 8 and 10.
                path.addRoundRect(5.0f, 8.0f, 11.0f, 13.0f, 3.0f, 3.0f, Path.Direction.CW);
                path.moveTo(8.0f, 13.0f);
                path.lineTo(8.0f, 21.0f);
                path.moveTo(18.0f, 3.0f);
                path.lineTo(18.0f, 21.0f);
                addPolyline(path, 18.0f, 3.0f, 15.0f, 8.0f, 15.0f, 13.0f, 18.0f, 13.0f);
                break;
            case "scan":
                addPolyline(path, 3.0f, 8.0f, 3.0f, 3.0f, 8.0f, 3.0f);
                addPolyline(path, 16.0f, 3.0f, 21.0f, 3.0f, 21.0f, 8.0f);
                addPolyline(path, 21.0f, 16.0f, 21.0f, 21.0f, 16.0f, 21.0f);
                addPolyline(path, 8.0f, 21.0f, 3.0f, 21.0f, 3.0f, 16.0f);
                path.moveTo(3.0f, 12.0f);
                path.lineTo(21.0f, 12.0f);
                break;
            case "close":
                path.moveTo(5.0f, 5.0f);
                path.lineTo(19.0f, 19.0f);
                path.moveTo(19.0f, 5.0f);
                path.lineTo(5.0f, 19.0f);
                break;
            case "keyboard":
                path.addRoundRect(2.0f, 5.0f, 22.0f, 19.0f, 2.0f, 2.0f, Path.Direction.CW);
                // Two rows (y 9 and 13) of four keys (x 6, 10, 14 and 18) are each a 0.01-unit
                // segment; the round cap turns each into a dot about one stroke wide.
                for (int row = 9; row <= 13; row += 4) {
                    for (int col = 6; col <= 18; col += 4) {
                        float x = (float) col;
                        float y = (float) row;
                        path.moveTo(x, y);
                        path.lineTo(0.01f + x, y);
                    }
                }
                path.moveTo(7.0f, 16.0f);
                path.lineTo(17.0f, 16.0f);
                break;
            case "refresh":
                // The arc runs from 40° clockwise to 320°, leaving an 80° gap centered on the 3
                // o'clock point; the arrowhead polyline sits at the upper right.
                path.addArc(new RectF(4.0f, 4.0f, 20.0f, 20.0f), 40.0f, 280.0f);
                addPolyline(path, 20.0f, 3.0f, 20.0f, 9.0f, 14.0f, 9.0f);
                break;
            case "backspace":
                addPolyline(path, 9.0f, 5.0f, 22.0f, 5.0f, 22.0f, 19.0f, 9.0f, 19.0f, 2.0f, 12.0f, 9.0f, 5.0f);
                path.moveTo(12.0f, 9.0f);
                path.lineTo(18.0f, 15.0f);
                path.moveTo(18.0f, 9.0f);
                path.lineTo(12.0f, 15.0f);
                break;
            case "settings": {
                Path.Direction direction = Path.Direction.CW;
                path.addCircle(12.0f, 12.0f, 3.5f, direction);
                path.addCircle(12.0f, 12.0f, 8.0f, direction);
                for (int i = 0; i < 8; i++) {
                    // Angle steps by π/4, giving eight ticks 45° apart from radius 8 to 11; sin
                    // drives x and cos drives y, so i = 0 is straight below the center, from
                    // (12,20) to (12,23).
                    double angle = (((double) i) * 3.141592653589793d) / 4.0d;
                    float sin = (float) Math.sin(angle);
                    float cos = (float) Math.cos(angle);
                    path.moveTo(sin * 8.0f + 12.0f, cos * 8.0f + 12.0f);
                    path.lineTo(sin * 11.0f + 12.0f, cos * 11.0f + 12.0f);
                }
                break;
            }
            case "attendance":
                path.addCircle(12.0f, 12.0f, 9.0f, Path.Direction.CW);
                addPolyline(path, 12.0f, 6.0f, 12.0f, 12.0f, 16.0f, 14.0f);
                break;
            default:
                path.addCircle(12.0f, 12.0f, 8.0f, Path.Direction.CW);
                break;
        }
        this.path = path;
        // Bounds are taken after the switch, so every case, including the fallback, is centered
        // the same way in draw.
        this.path.computeBounds(this.bounds, true);
    }

    /**
     * Reads the varargs as x,y pairs: a move to the first pair, then a line to each later pair,
     * forming one open contour. The count must be even and at least two, or an array index falls
     * out of range.
     */
    public static void addPolyline(Path path, float... points) {
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect area = getBounds();
        // Pixels per grid unit, fitting 24 units to the shorter side; bounds of 60x90 give 2.5.
        float min = ((float) Math.min(area.width(), area.height())) / 24.0f;
        canvas.save();
        // The transforms apply to the path in reverse order: shift its bounds center to the
        // origin, scale, then move it to the area's center.
        canvas.translate(area.exactCenterX(), area.exactCenterY());
        canvas.scale(min, min);
        canvas.translate(-this.bounds.centerX(), -this.bounds.centerY());
        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }

    @Override
    public final int getIntrinsicHeight() {
        return Math.round(this.size * 24.0f);
    }

    @Override
    public final int getIntrinsicWidth() {
        return Math.round(this.size * 24.0f);
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, as the anti-aliased strokes leave partly covered pixels.
        return -3;
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        // invalidateSelf only reaches a host through the drawable's callback, if one is set.
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
