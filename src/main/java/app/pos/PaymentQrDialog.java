/*
 * Shows a modal payment dialog with an amount, a checkmark and status panel and a button area, and
 * reads input from an external keyboard-style scanner. dispatchKeyEvent turns key events into
 * characters for onCharInput, which feeds them to the keyDecoder gate. When the gate returns a
 * string, it is passed to scanCallback. scanActive, together with an idle task rescheduled 2 s
 * after each character, tracks whether a scan is in progress. dismiss clears the callback, the
 * gate, the flag and all pending handler work; callers fill in the UI afterward through
 * showMessage, setStatusText, addButton and addTextLink.
 */
package app.pos;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import app.scan.ExecutorGate;

public final class PaymentQrDialog extends Dialog {
    public static final int titleColor = UiStyle.TEXT_PRIMARY;
    public static final int hintColor = UiStyle.TEXT_SECONDARY;
    public static final int accentColor = UiStyle.SUCCESS_GREEN;

    public final Activity activity;
    public final CheckmarkView qrView;
    public final TextView titleView;
    public final TextView hintView;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final LinearLayout buttonsLayout;
    public final ExecutorGate keyDecoder = new ExecutorGate();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DismissTask2 idleTask = new DismissTask2(this, 1);
    /**
     * True while scan characters are arriving; a terminator character sets it false.
     */
    public boolean scanActive;
    /**
     * While null, key events get the normal Dialog handling.
     */
    public ScanResultConsumer scanCallback;

    public PaymentQrDialog(Activity activity, double totalAmount, String subtitle) {
        super(activity);
        this.activity = activity;
        // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        requestWindowFeature(1);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(32), dp(28), dp(32), dp(24));

        // A negative amount marks a device test and shows a fixed label instead. Otherwise the
        // amount is shown with two decimals, so 12.5 appears as 12.50.
        String amountText = totalAmount < 0.0 ? "\u8bbe\u5907\u6d4b\u8bd5" : String.format(Locale.CHINA, "\u00a5 %.2f", totalAmount);
        layout.addView(createTextView(amountText, 46, titleColor, true));

        TextView subtitleView = createTextView(subtitle, 15, hintColor, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; buildParams passes these negatives through
        // unconverted.
        layout.addView(subtitleView, buildParams(-1, -2, 6, 22));
        subtitleView.setGravity(Gravity.CENTER);

        LinearLayout qrPanel = new LinearLayout(activity);
        qrPanel.setOrientation(LinearLayout.VERTICAL);
        qrPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        qrPanel.setPadding(dp(20), dp(20), dp(20), dp(22));
        qrPanel.setBackground(roundedBackground(Color.rgb(0xF4, 0xF7, 0xF3), 20));

        qrView = new CheckmarkView(activity);
        qrView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        qrPanel.addView(qrView, buildParams(170, 134, 0, 14));

        titleView = createTextView("\u7b49\u5f85\u987e\u5ba2\u51fa\u793a\u4ed8\u6b3e\u7801", 21, titleColor, true);
        titleView.setGravity(Gravity.CENTER);
        qrPanel.addView(titleView);

        hintView = createTextView("\u5c06\u5fae\u4fe1\u6216\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u7801\u5bf9\u51c6\u626b\u7801\u76d2\u5b50", 13, hintColor, false);
        hintView.setGravity(Gravity.CENTER);
        qrPanel.addView(hintView, buildParams(-1, -2, 10, 0));

        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
        progressBar.setVisibility(View.GONE);
        qrPanel.addView(progressBar, buildParams(28, 28, 14, 0));

        layout.addView(qrPanel, new LinearLayout.LayoutParams(-1, -2));

        statusView = createTextView("\u5916\u90e8\u626b\u7801\u8bbe\u5907\u5f85\u547d", 12, hintColor, false);
        statusView.setGravity(Gravity.CENTER);
        layout.addView(statusView, buildParams(-1, -2, 14, 8));

        buttonsLayout = new LinearLayout(activity);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(buttonsLayout, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        setContentView(scrollView);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public final void dismiss() {
        // Clearing scanCallback makes later key events take the normal Dialog path.
        // removeCallbacksAndMessages(null) drops the pending idle task and anything else posted to
        // this handler.
        this.scanCallback = null;
        this.keyDecoder.reset();
        this.scanActive = false;
        this.handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (this.scanCallback == null) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        boolean isEnterKey = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_TAB;
        // An ACTION_MULTIPLE event can carry a whole string; each char is fed in order and the
        // event is consumed.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            for (char value : event.getCharacters().toCharArray()) {
                this.onCharInput(value);
            }
            return true;
        }
        int unicodeChar = event.getUnicodeChar();
        // Enter, numpad Enter and Tab count as a terminator only while a scan is active. Otherwise
        // they take this path, where their unicode value below 32 sends them to normal handling.
        if (!isEnterKey || !this.scanActive) {
            if (unicodeChar < 32 || event.isCtrlPressed() || event.isAltPressed()) {
                return super.dispatchKeyEvent(event);
            }
            // Only the first ACTION_DOWN adds a character; key-up and auto-repeat events are
            // consumed without adding anything.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                this.onCharInput(unicodeChar);
            }
            return true;
        }
        // When a scan is active and a terminator key goes down, a newline is fed, ending the scan.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onCharInput('\n');
        }
        return true;
    }

    @Override
    public final void show() {
        super.show();
        // The window is only read after super.show().
        Window window = this.getWindow();
        if (window != null) {
            FontManager.register(window.getDecorView());
        }
        if (window != null) {
            // FLAG_SECURE keeps the dialog out of screenshots and off non-secure displays.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            window.setBackgroundDrawable(this.roundedBackground(Color.WHITE, 24));
            // 0x3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the on-screen keyboard stays hidden.
            window.setSoftInputMode(0x3);
            Activity activity = this.activity;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels - this.dp(32);
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels - this.dp(48);
            // Caps the window at 520×620 dp while leaving a 32 dp width and a 48 dp height margin.
            // On a 360 dp wide screen, for example, the width becomes 328 dp.
            window.setLayout(Math.min(this.dp(520), screenWidth), Math.min(this.dp(620), screenHeight));
        }
    }

    public final void onCharInput(int character) {
        boolean isTerminator = character == '\n' || character == '\r' || character == '\t';
        // Every character, terminators included, goes to the gate; a non-null return is a complete
        // value for scanCallback.
        String decoded = keyDecoder.feed(character);
        boolean wasActive = this.scanActive;
        this.scanActive = !isTerminator;
        // The idle timer restarts on each non-terminator and is cancelled by a terminator, so it
        // fires only after 2 s of silence in the middle of a scan.
        this.handler.removeCallbacks(this.idleTask);
        if (!isTerminator) {
            this.handler.postDelayed(this.idleTask, 2000L);
        }
        // If a terminator ends an active scan and the gate yields nothing, an error title and hint
        // are shown. A terminator with no scan in progress is silent.
        if (decoded != null && this.scanCallback != null) {
            this.scanCallback.accept(decoded);
        } else if (isTerminator && wasActive) {
            this.showMessage("\u672a\u8bc6\u522b\u5230\u6709\u6548\u4ed8\u6b3e\u7801", "\u8bf7\u987e\u5ba2\u6253\u5f00\u5fae\u4fe1\u6216\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u7801\u540e\u91cd\u626b", false, false);
        }
    }

    /**
     * Converts width and height to dp unless they are negative layout constants. The last two
     * arguments become the top and bottom margins in dp.
     */
    public final LinearLayout.LayoutParams buildParams(int width, int height, int topPadding, int bottomPadding) {
        if (width >= 0) {
            width = this.dp(width);
        }
        if (height >= 0) {
            height = this.dp(height);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(this.dp(0), this.dp(topPadding), this.dp(0), this.dp(bottomPadding));
        return params;
    }

    public final TextView createTextView(String text, int textSize, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (bold) {
            // A null typeface keeps the current family.
            textView.setTypeface(null, Typeface.BOLD);
        }
        FontManager.applyTypeface(textView);
        return textView;
    }

    public final GradientDrawable roundedBackground(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(this.dp(cornerRadius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; for example, 32 dp at density 2.75 gives 88 px.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void setStatusText(String status) {
        this.statusView.setText(status);
    }

    /**
     * loading toggles the spinner, and showCheckmark sets the checkmark view's flag and forces a
     * redraw.
     */
    public final void showMessage(String title, String hint, boolean loading, boolean showCheckmark) {
        titleView.setText(title);
        hintView.setText(hint);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        qrView.checked = showCheckmark;
        qrView.invalidate();
    }

    /**
     * Buttons stack vertically, each full width and 48 dp tall, with 10 dp above. Zeroed minimum
     * heights and no state animator keep that height and a flat look, and a primary button gets
     * white text on the accent color.
     */
    public final void addButton(String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15.0f);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : titleColor);
        button.setBackground(roundedBackground(primary ? accentColor : Color.rgb(0xEB, 0xF0, 0xEA), 12));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setOnClickListener((v) -> action.run());
        buttonsLayout.addView(button, buildParams(-1, 48, 10, 0));
    }

    /**
     * Adds a centered, focusable accent-colored link below the buttons, with 14 dp vertical
     * padding.
     */
    public final void addTextLink(String label, Runnable action) {
        TextView textView = createTextView(label, 13, accentColor, false);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, this.dp(14), 0, this.dp(14));
        textView.setFocusable(true);
        textView.setOnClickListener((v) -> action.run());
        buttonsLayout.addView(textView, new LinearLayout.LayoutParams(-1, -2));
    }
}
