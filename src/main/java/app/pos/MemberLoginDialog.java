/*
 * Builds a modal customer-lookup dialog entirely in code: a header with close and register
 * actions, three mode tabs, one input row, a message line, and either a numeric keypad or a lookup
 * button. setMode switches among phone, name and ID entry, resetting input rules, tab styling and
 * which entry method is visible. Keypad keys feed insertText, and submit validates the text and
 * posts it through the activity's API client. setBusy locks the views in controls while a request
 * runs, and updateSubmitButtons ties the two submit buttons to busy state and input length. show
 * sizes the window to the screen and tightens spacing on small displays.
 */
package app.pos;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;

public final class MemberLoginDialog extends Dialog {

    /**
     * accentColor is also compared by value in createStateBackground, so any background built with
     * it gets its own alternate shade instead of the grey one.
     */
    public static final int primaryTextColor = UiStyle.TEXT_PRIMARY;
    public static final int secondaryTextColor = UiStyle.TEXT_SECONDARY;
    public static final int dividerColor = UiStyle.DIVIDER;
    public static final int inputBackgroundColor = Color.rgb(247, 248, 249);
    public static final int keyBackgroundColor = Color.rgb(241, 243, 244);
    public static final int accentColor = UiStyle.DANGER_BROWN;
    public static final int errorColor = UiStyle.DANGER;

    /**
     * Supplies resources, system services and the display density behind every dp conversion, and
     * is the context for every view built here.
     */
    public final MainActivity activity;
    /**
     * May be null: submit then stops after validation without sending, and touches no longer reset
     * the countdown. Otherwise its activity field provides the API client and the request-callback
     * factory.
     */
    public final MainScheduler listener;
    public final LinearLayout rootLayout;
    public final LinearLayout headerLayout;
    public final LinearLayout bodyLayout;
    public final LinearLayout tabRow;
    public final LinearLayout inputRow;
    public final EditText inputField;
    public final TextView messageView;
    public final FrameLayout extraFrame;
    public final GridLayout keypadGrid;
    /**
     * These views are disabled and re-enabled together by setBusy: the register, scan and keyboard
     * icons, the three tabs, every keypad key including submit, and the lookup button. The close
     * icon is not added, so it stays usable during a request.
     */
    public final ArrayList controls;
    /**
     * This list and tabIndicators are parallel lists indexed in addTab call order (phone 0, name
     * 1, code 2), which is the mapping setMode relies on. Adding or reordering tabs must keep both
     * lists and that mapping aligned.
     */
    public final ArrayList tabLabels = new ArrayList();
    public final ArrayList tabIndicators = new ArrayList();
    public final Button submitButton;
    public final Button lookupButton;
    /**
     * Any value other than phone or name is treated as ID entry when choosing the hint, length
     * limit, highlighted tab and request body.
     */
    public String mode = "phone";
    /**
     * True while a request is pending; insertText, submit and showSoftKeyboard return early while
     * it is set.
     */
    public boolean busy;
    /**
     * True only in name mode. It decides whether the system keyboard may open and whether the
     * keypad or the lookup button is shown.
     */
    public boolean softInputEnabled;
    /**
     * True only while setMode clears the field programmatically, so text-change listeners can tell
     * that clear apart from typing.
     */
    public boolean suppressTextChange;

    public MemberLoginDialog(MainActivity activity, MainScheduler listener) {
        super(activity);
        controls = new ArrayList();
        this.activity = activity;
        this.listener = listener;
        // The framework requires window features to be requested before setContentView. Touches
        // outside the dialog do not close it.
        requestWindowFeature(1);
        setCanceledOnTouchOutside(false);
        rootLayout = createVerticalLayout();
        rootLayout.setBackground(createRoundedBackground(-1, 10));
        headerLayout = new LinearLayout(activity);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(dp(24.0F), 0, dp(24.0F), 0);
        ImageView closeButton = createIconButton("close", "\u5173\u95ed\u767b\u5f55\u987e\u5ba2", "member-close",
                new DialogActionTask(this, 0));
        headerLayout.addView(closeButton, new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        TextView titleView = createTextView("\u767b\u5f55\u987e\u5ba2", 24, primaryTextColor, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        titleParams.leftMargin = dp(12.0F);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.addView(titleView, titleParams);
        Button registerButton = createButton("\u65b0\u589e\u987e\u5ba2", 17, primaryTextColor, Color.WHITE);
        registerButton.setTag("member-register");
        registerButton.setCompoundDrawablesWithIntrinsicBounds(
                new IconDrawable("user-add", primaryTextColor, activity.getResources().getDisplayMetrics().density),
                null,
                null,
                null);
        registerButton.setCompoundDrawablePadding(dp(8.0F));
        registerButton.setPadding(dp(14.0F), 0, dp(14.0F), 0);
        GradientDrawable registerBg = createRoundedBackground(Color.WHITE, 6);
        registerBg.setStroke(dp(1.0F), dividerColor);
        registerButton.setBackground(registerBg);
        registerButton.setOnClickListener(new KeypadClickListener(this, 2));
        controls.add(registerButton);
        headerLayout.addView(registerButton, new LinearLayout.LayoutParams(-2, dp(48.0F)));
        // Header children are added in the order close, title, register. show reads them back by
        // index 1 and 2, so this order must not change.
        rootLayout.addView(headerLayout, new LinearLayout.LayoutParams(-1, dp(76.0F)));
        View headerLine = new View(activity);
        headerLine.setBackgroundColor(dividerColor);
        rootLayout.addView(headerLine, new LinearLayout.LayoutParams(-1, dp(1.0F)));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        bodyLayout = createVerticalLayout();
        bodyLayout.setPadding(dp(40.0F), dp(20.0F), dp(40.0F), dp(24.0F));
        // The body scrolls when the dialog is too short for its content. fillViewport lets the
        // weighted extraFrame take up spare height when the content fits.
        scrollView.addView(bodyLayout, new FrameLayout.LayoutParams(-1, -2));
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        tabRow = new LinearLayout(activity);
        tabRow.setGravity(Gravity.START);
        addTab("\u624b\u673a\u53f7", "phone");
        addTab("\u6635\u79f0", "name");
        addTab("\u4f1a\u5458ID", "code");
        bodyLayout.addView(tabRow, new LinearLayout.LayoutParams(-1, dp(58.0F)));
        View tabLine = new View(activity);
        tabLine.setBackgroundColor(dividerColor);
        bodyLayout.addView(tabLine, new LinearLayout.LayoutParams(-1, dp(1.0F)));
        inputRow = new LinearLayout(activity);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(dp(8.0F), 0, dp(8.0F), 0);
        inputRow.setBackground(createRoundedBackground(inputBackgroundColor, 6));
        ImageView scanButton = createIconButton("scan", "\u626b\u63cf\u4f1a\u5458\u7801", "member-scan",
                new DialogActionTask(this, 2));
        controls.add(scanButton);
        inputRow.addView(scanButton, new LinearLayout.LayoutParams(dp(56.0F), -1));
        inputField = new EditText(activity);
        inputField.setTag("member-input");
        inputField.setSingleLine(true);
        inputField.setTextSize(21.0F);
        inputField.setTextColor(primaryTextColor);
        inputField.setHintTextColor(secondaryTextColor);
        inputField.setPadding(dp(10.0F), 0, dp(8.0F), 0);
        inputField.setBackgroundColor(0);
        // These options are replaced by setMode, which the constructor calls last, so the IME
        // settings that take effect come from there.
        inputField.setImeOptions(3 | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputField.setImportantForAutofill(2);
        inputField.setOnEditorActionListener(new EditorActionHandler(2, this));
        inputField.addTextChangedListener(new MultiTextWatcher(1, this));
        inputRow.addView(inputField, new LinearLayout.LayoutParams(0, -1, 1.0F));
        ImageView keyboardButton = createIconButton("keyboard", "\u4f7f\u7528\u7cfb\u7edf\u952e\u76d8", "member-keyboard",
                new DialogActionTask(this, 3));
        controls.add(keyboardButton);
        inputRow.addView(keyboardButton, new LinearLayout.LayoutParams(dp(56.0F), -1));
        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(-1, dp(78.0F));
        inputRowParams.topMargin = dp(20.0F);
        bodyLayout.addView(inputRow, inputRowParams);
        messageView = createTextView("", 14, errorColor, false);
        messageView.setGravity(Gravity.CENTER_VERTICAL);
        messageView.setAccessibilityLiveRegion(1);
        bodyLayout.addView(messageView, new LinearLayout.LayoutParams(-1, dp(34.0F)));
        extraFrame = new FrameLayout(activity);
        // A zero-height weighted slot that absorbs leftover height. setMode removes its children
        // and resets its minimum height on every call.
        bodyLayout.addView(extraFrame, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        keypadGrid = new GridLayout(activity);
        keypadGrid.setColumnCount(4);
        keypadGrid.setRowCount(4);
        keypadGrid.setUseDefaultMargins(false);
        keypadGrid.setAlignmentMode(0);
        // Digits 1 to 9 fill a 3x3 block: key i goes to row (i-1)/3 and column (i-1)%3. So 5 lands
        // at row 1, column 1, and 9 at row 2, column 2.
        for (int i = 1; i <= 9; i++) {
            String value = String.valueOf(i);
            Button button = createButton(value, 25, primaryTextColor, keyBackgroundColor);
            button.setTag("member-key-" + i);
            button.setOnClickListener(new ButtonClickListener2(this, value, 1));
            addToKeypad(button, (i - 1) / 3, (i - 1) % 3, 1, 1);
        }
        Button zeroButton = createButton("0", 25, primaryTextColor, keyBackgroundColor);
        zeroButton.setTag("member-key-0");
        zeroButton.setOnClickListener(new KeypadClickListener(this, 3));
        // Zero spans the first three columns of the bottom row. Column 3 holds backspace over rows
        // 0-1 and submit over rows 2-3.
        addToKeypad(zeroButton, 3, 0, 1, 3);
        Button deleteButton = createButton("", 25, primaryTextColor, keyBackgroundColor);
        deleteButton.setTag("member-backspace");
        deleteButton.setContentDescription("\u5220\u9664\u4e00\u4f4d");
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new IconDrawable("backspace", primaryTextColor, this.activity.getResources()
                        .getDisplayMetrics().density),
                null,
                null);
        deleteButton.setOnClickListener(new KeypadClickListener(this, 4));
        deleteButton.setOnLongClickListener(new ClearTextLongClickListener(this));
        addToKeypad(deleteButton, 0, 3, 2, 1);
        submitButton = createButton("\u767b\u5f55", 24, Color.WHITE, accentColor);
        submitButton.setTag("member-submit");
        submitButton.setOnClickListener(new KeypadClickListener(this, 0));
        addToKeypad(submitButton, 2, 3, 2, 1);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, dp(324.0F));
        gridParams.topMargin = dp(10.0F);
        bodyLayout.addView(keypadGrid, gridParams);
        lookupButton = createButton("\u67e5\u627e\u987e\u5ba2", 21, Color.WHITE, accentColor);
        lookupButton.setTag("member-submit-system");
        lookupButton.setOnClickListener(new KeypadClickListener(this, 1));
        controls.add(lookupButton);
        LinearLayout.LayoutParams lookupParams = new LinearLayout.LayoutParams(-1, dp(56.0F));
        lookupParams.topMargin = dp(10.0F);
        bodyLayout.addView(lookupButton, lookupParams);
        setContentView(rootLayout);
        // mode already equals phone here, so setMode skips the clear and only applies the phone
        // hint, input type, 11-character limit, tab styling and keypad visibility.
        setMode("phone");
    }

    // Any touch restarts the activity's idle countdown while it is running.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts, so a gesture resets the countdown once rather than on every move. A
        // negative countdown means it is stopped and is left alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            MainActivity mainActivity = listener.activity;
            if (mainActivity.countdownSeconds >= 0) {
                mainActivity.countdownSeconds = 30;
                mainActivity.refreshCountdown();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The keyboard is hidden before super.dismiss, while the input field is still attached to the
     * window whose token hideKeyboard passes.
     */
    @Override
    public final void dismiss() {
        hideKeyboard();
        super.dismiss();
    }

    /**
     * Uses the same ordering as dismiss for cancel paths such as the back key.
     */
    @Override
    public final void cancel() {
        hideKeyboard();
        super.cancel();
    }

    /**
     * Places a key with fill alignment and a weight equal to its span, with zero width and height
     * so the grid shares space by weight. A key spanning two rows therefore gets twice the height
     * of a one-row key. Each key is also added to controls.
     */
    public final void addToKeypad(Button button, int row, int column, int rowSpan, int columnSpan) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(row, rowSpan, GridLayout.FILL, rowSpan),
                GridLayout.spec(column, columnSpan, GridLayout.FILL, columnSpan));
        params.width = 0;
        params.height = 0;
        params.setMargins(dp(4.0F), dp(4.0F), dp(4.0F), dp(4.0F));
        button.setMinimumHeight(dp(48.0F));
        button.setMinimumWidth(dp(48.0F));
        keypadGrid.addView(button, params);
        controls.add(button);
    }

    /**
     * Each tab is a focusable column holding a label and a 70x3 dp indicator bar, and its click
     * listener carries the tab's mode string. The label and bar are appended to the parallel lists
     * in call order.
     */
    public final void addTab(String label, String tabMode) {
        LinearLayout tabLayout = createVerticalLayout();
        tabLayout.setGravity(Gravity.CENTER);
        tabLayout.setTag("member-tab-" + tabMode);
        tabLayout.setMinimumHeight(dp(48.0F));
        tabLayout.setFocusable(true);
        tabLayout.setOnClickListener(new ButtonClickListener2(this, tabMode, 0));
        TextView tabLabel = createTextView(label, 20, secondaryTextColor, false);
        tabLabel.setGravity(Gravity.CENTER);
        tabLayout.addView(tabLabel, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        View tabIndicator = new View(activity);
        tabIndicator.setBackgroundColor(0);
        tabLayout.addView(tabIndicator, new LinearLayout.LayoutParams(dp(70.0F), dp(3.0F)));
        tabLabels.add(tabLabel);
        tabIndicators.add(tabIndicator);
        controls.add(tabLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0F);
        tabRow.addView(tabLayout, params);
    }

    /**
     * Converts dp to whole pixels by rounding. At density 1.5, dp(24) is 36 and dp(1) rounds 1.5
     * up to 2.
     */
    public final int dp(float value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    /**
     * setMinHeight(0) clears the TextView minimum, leaving the 48 dp view minimum set next. The
     * state animator is removed and the background comes from createStateBackground.
     */
    public final Button createButton(String label, int textSize, int textColor, int backgroundColor) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(textSize);
        button.setTextColor(ColorStateList.valueOf(textColor));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8.0F), 0, dp(8.0F), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(48.0F));
        button.setMinWidth(0);
        button.setStateListAnimator(null);
        button.setBackground(createStateBackground(backgroundColor));
        FontManager.applyTypeface(button);
        return button;
    }

    /**
     * The state-specific entry is added before the empty state set, which matches anything.
     * Reversing the two addState calls would hide the alternate shade.
     */
    public final StateListDrawable createStateBackground(int backgroundColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int pressedColor;
        if (backgroundColor == accentColor) {
            pressedColor = Color.rgb(161, 92, 76);
        } else {
            pressedColor = Color.rgb(224, 227, 229);
        }
        stateListDrawable.addState(new int[]{16842919}, createRoundedBackground(pressedColor, 7));
        stateListDrawable.addState(new int[0], createRoundedBackground(backgroundColor, 7));
        return stateListDrawable;
    }

    /**
     * Builds a focusable icon target of at least 48 dp, labelled by description for accessibility.
     * Clicks hand the action to RunnableClick.
     */
    public final ImageView createIconButton(String iconName, String description, String tag, Runnable action) {
        ImageView imageView = new ImageView(activity);
        imageView.setTag(tag);
        imageView.setContentDescription(description);
        imageView.setImageDrawable(new IconDrawable(iconName, primaryTextColor,
                activity.getResources().getDisplayMetrics().density));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackground(createStateBackground(0));
        imageView.setMinimumHeight(dp(48.0F));
        imageView.setMinimumWidth(dp(48.0F));
        imageView.setFocusable(true);
        imageView.setOnClickListener(new RunnableClick(action, 3));
        return imageView;
    }

    public final TextView createTextView(String text, int textSize, int textColor, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        FontManager.applyTypeface(textView);
        return textView;
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * radius is given in dp and converted, so 10 becomes 20 px at density 2.
     */
    public final GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Inserts text at the caret or over the selection, then places the caret just after what was
     * actually inserted. The length filter may shorten or drop the insertion, so the caret moves
     * by the measured growth, not by text.length().
     */
    public final void insertText(String text) {
        if (busy) {
            return;
        }
        inputField.requestFocus();
        // Selection offsets are -1 when there is none, so they are clamped to 0. start can exceed
        // end after a backward selection, hence min and max.
        int start = Math.max(0, inputField.getSelectionStart());
        int end = Math.max(0, inputField.getSelectionEnd());
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        Editable editable = inputField.getText();
        int previousLength = editable.length();
        editable.replace(min, max, text);
        // This is the growth once the replaced span is discounted. With 11 phone digits present
        // and the caret at the end, a 12th is rejected: length stays 11, delta is 11 - (11 - 0) =
        // 0 and the caret stays at 11. Replacing "23" in "1234" with "9" gives 3 - (4 - 2) = 1, so
        // the caret goes to 1 + 1 = 2.
        int lengthDelta = editable.length() - (previousLength - (max - min));
        int cursor = Math.min(editable.length(), min + Math.max(0, lengthDelta));
        inputField.setSelection(cursor);
    }

    public final void setMode(String mapType) {
        // Setting the same mode again keeps the text. A real switch drops the filters, clears the
        // text and sets suppressTextChange only around that clear.
        if (!mode.equals(mapType)) {
            suppressTextChange = true;
            inputField.setFilters(new InputFilter[0]);
            inputField.setText("");
            suppressTextChange = false;
        }
        // Everything from here runs on every call: message reset, hint, input type, length limit
        // (11 for phone, 40 for name, 64 otherwise), IME action, tab styling and keyboard
        // handling.
        mode = mapType;
        extraFrame.removeAllViews();
        extraFrame.setMinimumHeight(0);
        messageView.setText("");
        inputField.setHint("phone".equals(mode) ? "\u8bf7\u8f93\u5165\u624b\u673a\u53f7"
                : "name".equals(mode) ? "\u8bf7\u8f93\u5165\u987e\u5ba2\u6635\u79f0" : "\u8bf7\u8f93\u5165\u4f1a\u5458ID");
        inputField.setInputType("phone".equals(mode) ? 3 : InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter("phone".equals(mode) ? 11 : "name".equals(mode) ? 40 : 64)
        });
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Moves the caret to the end of whatever text remains, which is none after a switch.
        inputField.setSelection(inputField.length());
        for (int i = 0; i < tabLabels.size(); i++) {
            // Maps mode to a tab index in addTab order, so any mode other than phone or name
            // highlights the third tab.
            boolean selected = i == ("phone".equals(mode) ? 0 : "name".equals(mode) ? 1 : 2);
            ((TextView) tabLabels.get(i)).setTextColor(selected ? primaryTextColor : secondaryTextColor);
            ((TextView) tabLabels.get(i)).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            ((View) tabIndicators.get(i)).setBackgroundColor(selected ? primaryTextColor : 0);
            ((View) ((TextView) tabLabels.get(i)).getParent()).setSelected(selected);
        }
        // Only nickname entry uses the system keyboard; the other modes use the on-screen keypad.
        softInputEnabled = "name".equals(mode);
        inputField.setShowSoftInputOnFocus(softInputEnabled);
        updateKeypadVisibility();
        inputField.requestFocus();
        // Opening the keyboard is deferred through the field's message queue and only happens once
        // the dialog is visible; before that, show posts the same task. Otherwise any open
        // keyboard is hidden.
        if (softInputEnabled && isShowing()) {
            inputField.post(new DialogActionTask(this, 1));
        } else {
            hideKeyboard();
        }
        updateSubmitButtons();
    }

    /**
     * The null checks make this a no-op if it is reached before both views are assigned in the
     * constructor. The keypad and the lookup button swap visibility values with each other as
     * softInputEnabled flips.
     */
    public final void updateKeypadVisibility() {
        if (keypadGrid == null || lookupButton == null) {
            return;
        }
        keypadGrid.setVisibility(softInputEnabled ? 8 : 0);
        lookupButton.setVisibility(softInputEnabled ? 0 : 8);
    }

    /**
     * Does nothing unless the dialog is showing, no request is pending and the mode allows the
     * system keyboard. Focus is requested first because the input method is asked to show for
     * inputField.
     */
    public final void showSoftKeyboard() {
        if (!isShowing() || busy || !softInputEnabled) {
            return;
        }
        inputField.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(inputField, 1);
        }
    }

    /**
     * Called from dismiss, cancel and setBusy(true), and from setMode whenever it does not post
     * the keyboard task.
     */
    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    /**
     * Phone mode needs exactly 11 digits starting with 1 after trimming, so an empty phone field
     * gets the phone-format error rather than the empty-input one. Other modes only need non-blank
     * text.
     */
    public final void submit() {
        if (busy) {
            return;
        }
        String text = inputField.getText().toString().trim();
        if ("phone".equals(mode) && !text.matches("1[0-9]{10}")) {
            showError("\u8bf7\u8f93\u5165\u6b63\u786e\u7684 11 \u4f4d\u624b\u673a\u53f7");
            return;
        }
        if (text.isEmpty()) {
            showError("name".equals(mode) ? "\u8bf7\u8f93\u5165\u987e\u5ba2\u6635\u79f0" : "\u8bf7\u8f93\u5165\u4f1a\u5458ID");
            return;
        }
        // Without a listener nothing is sent and the dialog is not marked busy.
        if (listener == null) {
            return;
        }
        // Busy is set before the request, so repeated taps return early until setBusy(false) or
        // showError runs.
        setBusy(true);
        // The mode is captured now and handed to the response callback, tying the reply to the
        // mode the text was entered in.
        String currentMode = mode;
        String endpoint = "phone".equals(currentMode) ? "/api/pos/members/login" : "/api/pos/members/lookup";
        MainActivity mainActivity = listener.activity;
        SafeJsonObject body;
        String queryKey;
        // Phone entry sends {phone: text} to the login endpoint. Name and ID entry send {mode,
        // query: text} to the lookup endpoint.
        if ("phone".equals(currentMode)) {
            body = new SafeJsonObject();
            queryKey = "phone";
        } else {
            body = new SafeJsonObject();
            body.putObject("mode", currentMode);
            queryKey = "query";
        }
        body.putObject(queryKey, text);
        // The success and error handlers are wrapped by the activity before the request is sent,
        // and both receive this dialog and the listener.
        CallbackGuard callback = mainActivity.newRequestCallback(
                new ResponseCallback2(listener, this, currentMode, 3),
                new ErrorCallback(listener, this, 1));
        mainActivity.apiClient.request("POST", endpoint, body, callback);
    }

    /**
     * Order matters here: the loop enables submit and lookup along with every other control, then
     * updateSubmitButtons disables them again if the field is empty.
     */
    public final void setBusy(boolean value) {
        busy = value;
        boolean enabled = !value;
        inputField.setEnabled(enabled);
        for (int i = 0; i < controls.size(); i++) {
            ((View) controls.get(i)).setEnabled(enabled);
        }
        if (value) {
            messageView.setTextColor(secondaryTextColor);
            messageView.setText("\u6b63\u5728\u67e5\u627e\u987e\u5ba2\u2026");
            hideKeyboard();
        } else if ("\u6b63\u5728\u67e5\u627e\u987e\u5ba2\u2026".contentEquals(messageView.getText())) {
            messageView.setText("");
        }
        updateSubmitButtons();
    }

    /**
     * Busy state ends first, then the message is written in the error colour. Null or blank input
     * falls back to a fixed default message, and the text is announced for accessibility.
     */
    public final void showError(String error) {
        setBusy(false);
        messageView.setTextColor(errorColor);
        String message = error;
        if (message == null || message.trim().isEmpty()) {
            message = "\u672a\u627e\u5230\u987e\u5ba2\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5";
        }
        messageView.setText(message);
        messageView.announceForAccessibility(messageView.getText());
    }

    /**
     * Submit and lookup are enabled only when idle and the field has text, and are dimmed to half
     * opacity otherwise. While busy, both show the same in-progress label.
     */
    public final void updateSubmitButtons() {
        if (submitButton == null) {
            return;
        }
        boolean enabled = !busy && inputField.length() > 0;
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1.0F : 0.5F);
        submitButton.setText(busy ? "\u67e5\u627e\u4e2d\u2026" : "\u767b\u5f55");
        if (lookupButton != null) {
            lookupButton.setEnabled(enabled);
            lookupButton.setAlpha(enabled ? 1.0F : 0.5F);
            lookupButton.setText(busy ? "\u67e5\u627e\u4e2d\u2026" : "\u67e5\u627e\u987e\u5ba2");
        }
    }

    /**
     * The window tweaks need the window that super.show() sets up, so they come after it. The
     * layout params of the header, tabs, input row and keypad are adjusted in place from the
     * constructor's defaults.
     */
    @Override
    public final void show() {
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        FontManager.register(window.getDecorView());
        window.addFlags(8192);
        window.setBackgroundDrawable(createRoundedBackground(Color.WHITE, 10));
        window.setDimAmount(0.35F);
        window.addFlags(2);
        window.setSoftInputMode(19);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Example at 1920x1080 px and density 1.5: available width is 1872 and height 1008.
        // Landscape caps width at 1344, so width is min(1290, 1344, 1872) = 1290 and height is
        // min(1275, 1008) = 1008. Neither compact flag is set, since 1008 ≥ 870 and 1290 ≥ 930.
        int availableWidth = metrics.widthPixels - dp(32.0F);
        int availableHeight = Math.max(1, metrics.heightPixels - dp(48.0F));
        int maxWidth = metrics.widthPixels > metrics.heightPixels ? Math.round(metrics.widthPixels * 0.7F)
                : availableWidth;
        int dialogWidth = Math.min(Math.min(dp(860.0F), maxWidth), availableWidth);
        int dialogHeight = Math.min(dp(850.0F), availableHeight);
        // The compact thresholds are 580 dp of height and 620 dp of width. They reduce header
        // height, paddings, title and register font sizes, tab row height and input row height.
        boolean compactVertical = dialogHeight < dp(580.0F);
        boolean compactHorizontal = dialogWidth < dp(620.0F);
        headerLayout.getLayoutParams().height = dp(compactVertical ? 60.0F : 76.0F);
        headerLayout.setPadding(dp(compactVertical || compactHorizontal ? 12.0F : 24.0F), 0,
                dp(compactVertical || compactHorizontal ? 12.0F : 24.0F), 0);
        ((TextView) headerLayout.getChildAt(1)).setTextSize(compactHorizontal ? 21.0F : 24.0F);
        ((Button) headerLayout.getChildAt(2)).setTextSize(compactHorizontal ? 15.0F : 17.0F);
        // Uses the same 620 dp test as compactHorizontal; the value is in dp and converted below.
        int bodyHorizontal = dialogWidth < dp(620.0F) ? 20 : 40;
        bodyLayout.setPadding(dp(bodyHorizontal), dp(compactVertical ? 10.0F : 20.0F), dp(bodyHorizontal),
                dp(compactVertical ? 12.0F : 24.0F));
        tabRow.getLayoutParams().height = dp(compactVertical ? 48.0F : 58.0F);
        // The tab row is at most 420 dp wide and never wider than the body's inner width.
        tabRow.getLayoutParams().width = Math.min(dp(420.0F), dialogWidth - dp(bodyHorizontal * 2));
        LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams) inputRow.getLayoutParams();
        inputParams.height = dp(compactVertical ? 60.0F : 78.0F);
        inputParams.topMargin = dp(compactVertical ? 12.0F : 20.0F);
        // The keypad takes 45% of the dialog height, clamped between 208 and 352 dp. At 1008 px
        // and density 1.5, round(453.6) = 454 lies within 312..528, so 454 is used.
        ViewGroup.LayoutParams keypadParams = keypadGrid.getLayoutParams();
        ((LinearLayout.LayoutParams) keypadParams).height = Math.max(dp(208.0F),
                Math.min(dp(352.0F), Math.round(dialogHeight * 0.45F)));
        ((LinearLayout.LayoutParams) keypadParams).topMargin = dp(compactVertical ? 4.0F : 10.0F);
        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(Gravity.CENTER);
        inputField.requestFocus();
        inputField.setShowSoftInputOnFocus(softInputEnabled);
        // The keyboard task is posted to run on the UI thread after this method returns; keypad
        // modes leave the keyboard closed.
        if (softInputEnabled) {
            inputField.post(new DialogActionTask(this, 1));
        }
    }
}
