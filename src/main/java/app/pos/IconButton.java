/*
 * Text-free button that paints an IconDrawable centered over the normal button drawing, at the
 * icon's intrinsic size shrunk to fit the shorter side.
 */
package app.pos;

import android.graphics.Canvas;
import android.widget.Button;

import com.jalvalin.pos.MainActivity;

public final class IconButton extends Button {
    public final IconDrawable icon;

    public IconButton(MainActivity mainActivity, String name, int color) {
        super(mainActivity);
        this.icon = new IconDrawable(name, color, getResources().getDisplayMetrics().density);
        setAllCaps(false);
        setText("");
        setIncludeFontPadding(false);
        // 17 is Gravity.CENTER.
        setGravity(17);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinimumWidth(0);
        // 48 dp in pixels, e.g. 144 at density 3.0.
        int height = Math.round(getResources().getDisplayMetrics().density * 48.0f);
        setMinHeight(height);
        setMinimumHeight(height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 72 px icon in a 200x60 button is drawn 60 px square, offset 70 px right and 0
        // down.
        int min = Math.min(this.icon.getIntrinsicWidth(), Math.min(getWidth(), getHeight()));
        this.icon.setBounds(0, 0, min, min);
        this.icon.setAlpha(isEnabled() ? 255 : 110);
        canvas.save();
        canvas.translate((getWidth() - min) / 2.0f, (getHeight() - min) / 2.0f);
        this.icon.draw(canvas);
        canvas.restore();
    }
}
