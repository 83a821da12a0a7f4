/*
 * Provides only static members and keeps no state. The helpers change the view passed in, or read
 * the activity's configuration.
 */
package app.pos;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

// 界面公共配色与视图样式工具。
public abstract class UiStyle {
    public static final int
            BACKGROUND = Color.rgb(246, 243, 239),
            TEXT_PRIMARY = Color.rgb(52, 40, 32),
            TEXT_SECONDARY = Color.rgb(109, 96, 87),
            SUCCESS_GREEN = Color.rgb(50, 103, 82),
            GREEN_DARK = Color.rgb(40, 81, 63),
            DANGER_BROWN = Color.rgb(142, 63, 54),
            DANGER = Color.rgb(166, 55, 42),
            DIVIDER = Color.rgb(228, 220, 213);

    public static void centerText(TextView label) {
        label.setGravity(android.view.Gravity.CENTER);
        // Alignment follows the gravity set above. Dropping font padding removes the extra space
        // above and below the glyphs, so the text sits vertically centred.
        label.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        label.setIncludeFontPadding(false);
    }

    public static void setRoundedRipple(View target, int radius) {
        android.graphics.drawable.GradientDrawable content = new android.graphics.drawable.GradientDrawable();
        content.setColor(Color.WHITE);
        // radius is in dp and is converted to pixels by display density. For example, 8 at density
        // 2.0 gives 16 px.
        content.setCornerRadius(radius * target.getResources().getDisplayMetrics().density);
        // The white rounded shape is used as the ripple mask, so the ripple stays inside the
        // corners. Setting it as the foreground leaves the background untouched.
        target.setForeground(new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(Color.argb(0x24, 0x34, 0x28, 0x20)), null, content));
    }

    public static int scaleForFont(MainActivity host, int pixels) {
        // Multiplies by the user's font scale and rounds. For example, 40 at scale 1.15 gives 46.
        return Math.round(pixels * host.getResources().getConfiguration().fontScale);
    }
}
