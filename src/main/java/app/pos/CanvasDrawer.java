/*
 * Single-method callback that is handed a Canvas to draw on.
 */
package app.pos;

import android.graphics.Canvas;

public interface CanvasDrawer { void draw(Canvas canvas); }
