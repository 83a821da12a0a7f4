/*
 * Draws a dimmed overlay with a centred rounded scan frame and a horizontal scan line, for the
 * scanner screen. The frame and the line are recomputed from the view size on every onDraw.
 * scanProgress places the line between the frame's top and bottom edges.
 */
package app.pos;

public final class ScannerOverlayView extends android.view.View {

	public final android.graphics.Paint maskPaint = new android.graphics.Paint();

	public final android.graphics.Paint framePaint = new android.graphics.Paint(1);

	public final android.graphics.Paint scanLinePaint = new android.graphics.Paint(1);

	public final android.graphics.RectF frameRect = new android.graphics.RectF();

	public float scanProgress = 0.0F;

	public ScannerOverlayView(com.jalvalin.pos.ScannerActivity context) {
		super(context);
		maskPaint.setColor(android.graphics.Color.argb(155, 20, 28, 24));
		framePaint.setStyle(android.graphics.Paint.Style.STROKE);
		framePaint.setStrokeWidth(dp(3));
		framePaint.setColor(android.graphics.Color.rgb(232, 246, 224));
		scanLinePaint.setStrokeWidth(dp(2));
		scanLinePaint.setColor(android.graphics.Color.rgb(121, 205, 142));
	}

	public final int dp(int before) {
		return java.lang.Math.round(before * getResources().getDisplayMetrics().density);
	}

	@Override
	public final void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		// The frame width is 62% of the view width, capped at 620 dp, and its height is 54% of
		// that width. For example, a 1000 px wide view at density 2 gives min(620, 1240) = 620 px
		// wide, 334.8 px high and a left edge at 190.
		float min = java.lang.Math.min(width * 0.62f, dp(620));
		float frameHeight = min * 0.54f;
		float left = (width - min) / 2.0f;
		float top = (height - frameHeight) / 2.0f;
		frameRect.set(left, top, left + min, top + frameHeight);
		// Darkens everything outside the scan frame.
		canvas.drawRect(0.0f, 0.0f, width, top, maskPaint);
		canvas.drawRect(0.0f, top, left, top + frameHeight, maskPaint);
		canvas.drawRect(left + min, top, width, top + frameHeight, maskPaint);
		canvas.drawRect(0.0f, top + frameHeight, width, height, maskPaint);
		canvas.drawRoundRect(frameRect, dp(14), dp(14), framePaint);
		// A scanProgress of 0 puts the line on the frame's top edge and 1 puts it on the bottom
		// edge. The line is inset 18 dp from each side.
		float lineY = top + (frameHeight * scanProgress);
		canvas.drawLine(left + dp(18), lineY, left + min - dp(18), lineY, scanLinePaint);
	}
}
