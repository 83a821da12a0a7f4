/*
 * Runs a coupon verification dialog: it builds the views, sends prepare, verify, cancel and
 * records requests through ApiClient, and re-renders the scan result and record list from JSON
 * records. The busy, readOnly and scanReady flags and the pendingOps map are shared throughout.
 * postAction and submitCode refuse work while busy or while an attempt's outcome is unconfirmed,
 * and refreshButtons turns the same flags into enabled states. updatePending adds an attempt when
 * a record shows an in-between state and removes it once the record shows VERIFIED or CANCELLED.
 */
package app.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.profile.MultiTypeCallback;
import app.validator.ActionCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CouponVerifyPanel {
    public final Activity activity;
    public final ApiClient apiClient;
    public final MainActionRunner callback;
    public final Object sessionKey;

    public EditText codeInput;
    public CheckBox readOnlyBox;
    public CheckBox recordsToggleBox;
    public Button manualToggleButton;
    public Button secondaryButton;
    /**
     * refreshManualInput maps this flag to the manual input section's visibility and to the toggle
     * button's text and accessibility description.
     */
    public boolean manualInputOpen;
    public LinearLayout manualInputLayout;
    public TextView statusText;
    public ProgressBar progressBar;

    /**
     * May be null; setBusy checks for that, and isDialogValid returns false for null or for a
     * dialog that is not showing.
     */
    public AlertDialog dialog;
    /**
     * Holds every button made by addButton. clearButtons must drop the ones under a layout before
     * that layout is emptied, or refreshButtons keeps updating detached views.
     */
    public final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Buttons disabled while pendingOps is non-empty. This is separate from the view tag, which
     * instead ties a button to scanReady.
     */
    public final ArrayList<Button> gatedButtons = new ArrayList<>();

    public boolean busy;
    public boolean readOnly;
    /**
     * Gated-tagged buttons, the code input, submitCode and verify requests all require this to be
     * true.
     */
    public boolean scanReady;
    public boolean recordsExpanded;
    /** Attempt id mapped to the operation ("verify" or "cancel") whose official result is still unconfirmed. */
    public final LinkedHashMap<String, String> pendingOps = new LinkedHashMap<>();
    /**
     * Starts as an empty object so renderRecords finds no attempts array instead of dereferencing
     * null.
     */
    public JSONObject recordsResponse = new JSONObject();
    /**
     * The latest scanned record; null means nothing to show. A prepare request resets it to null
     * before it is sent.
     */
    public JSONObject currentResult;
    public TextView titleText;
    public TextView hintText;
    public LinearLayout contentLayout;
    public LinearLayout scanResultLayout;
    public LinearLayout recordsLayout;

    public CouponVerifyPanel(Activity activity, ApiClient apiClient, MainActionRunner callback) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.callback = callback;
        // isDialogValid compares this value by reference, so any replacement of apiClient.generation
        // after construction invalidates this panel.
        this.sessionKey = apiClient.generation;
    }

    public static JSONObject attemptBody(String id) {
        JSONObject body = new JSONObject();
        putSafe(body, "attemptId", id);
        return body;
    }

    /**
     * JSONObject.put declares a checked JSONException, thrown for example for a null key or a NaN
     * or infinite number. Swallowing it lets bodies be built inline, leaving the key absent on
     * failure.
     */
    public static void putSafe(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }
    public final void addWithMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }
    public final TextView addText(LinearLayout parent, String value, int sp, int color,
                             boolean bold, int marginDp) {
        TextView text = createText(value, sp, color, bold);
        addWithMargin(parent, text, marginDp);
        return text;
    }

    /**
     * Returns false when the dialog is not showing. If the apiClient generation changed, or the
     * activity is finishing or destroyed, it first clears busy and restores the cancellable state
     * that setBusy may have removed, then dismisses.
     */
    public final boolean isDialogValid() {
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        if (apiClient.generation != sessionKey
                || activity.isFinishing() || activity.isDestroyed()) {
            busy = false;
            dialog.setCancelable(true);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(true);
            dialog.dismiss();
            return false;
        }
        return true;
    }

    public final Button addButton(LinearLayout parent, String label, boolean primary, boolean gated,
                             Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : UiStyle.GREEN_DARK);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(roundedBackground(
                primary ? UiStyle.DANGER_BROWN : Color.WHITE,
                primary ? 16 : 12,
                primary ? UiStyle.DANGER_BROWN : UiStyle.DIVIDER));
        FontManager.applyTypeface(button);
        UiStyle.setRoundedRipple(button, primary ? 16 : 12);
        // The gated flag becomes the tag, which refreshButtons reads to require scanReady. It also
        // puts the button in gatedButtons so the button waits for pendingOps to empty. Clicks pass
        // through GuardedClickListener rather than straight to action.
        button.setTag(gated);
        button.setOnClickListener(new GuardedClickListener(this, gated, button, action));
        addWithMargin(parent, button, 12);
        buttons.add(button);
        if (gated) gatedButtons.add(button);
        return button;
    }

    public final LinearLayout newCard() {
        LinearLayout card = newColumn();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(roundedBackground(Color.WHITE, 16, UiStyle.DIVIDER));
        return card;
    }

    /**
     * Checks run when the dialog is built, and ChoiceDialogListener kind 2 repeats them on confirm
     * with busy and dialog validity added. requireFreshCheck becomes that listener's isPrimary, so
     * only such actions need read-only off and scanReady at both moments.
     */
    public final void confirmAction(String message, boolean requireFreshCheck, Runnable action) {
        if (!pendingOps.isEmpty()) {
            return;
        }
        if (requireFreshCheck && (readOnly || !scanReady)) {
            return;
        }
        new FontDialogBuilder(activity)
                .setTitle("确认券操作")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", new ChoiceDialogListener(2, this, action, requireFreshCheck)).show();
    }

    /**
     * Rounds dp times screen density; for example, 12 dp at density 2.625 is 31.5, which
     * Math.round makes 32.
     */
    public final int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public final void setStatus(String message, boolean error) {
        statusText.setText(message);
        statusText.setTextColor(error ? UiStyle.DANGER : UiStyle.TEXT_SECONDARY);
    }

    /**
     * Recurses into nested layouts so buttons inside cards and rows leave both lists. Callers run
     * it before removeAllViews, after which the children can no longer be reached.
     */
    public final void clearButtons(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Button) {
                buttons.remove(child);
                gatedButtons.remove(child);
            }
            if (child instanceof LinearLayout) clearButtons((LinearLayout) child);
        }
    }

    /**
     * Besides refreshing controls, this makes the dialog non-cancellable and disables its negative
     * button while busy; setBusy(false) restores both.
     */
    public final void setBusy(boolean value) {
        busy = value;
        refreshButtons();
        if (dialog != null) {
            dialog.setCancelable(!value);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(!value);
        }
    }

    public final CheckBox addCheckBox(LinearLayout parent, String label) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(label);
        checkBox.setChecked(false);
        checkBox.setTextSize(15);
        checkBox.setTextColor(UiStyle.TEXT_PRIMARY);
        checkBox.setMinHeight(dp(48));
        checkBox.setMinimumHeight(dp(48));
        checkBox.setPadding(dp(4), dp(8), dp(8), dp(8));
        // ColorStateList uses the first matching entry, so the checked state comes first and the
        // empty state array is the fallback.
        checkBox.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{UiStyle.DANGER_BROWN, UiStyle.TEXT_SECONDARY}));
        FontManager.applyTypeface(checkBox);
        UiStyle.setRoundedRipple(checkBox, 8);
        addWithMargin(parent, checkBox, 4);
        return checkBox;
    }

    /**
     * The field is cleared before the request so the next scan starts empty. A code that is blank
     * after trimming only shows an error status, and postAction then repeats the busy and pending
     * checks.
     */
    public final void submitCode() {
        if (!isDialogValid() || busy) {
            return;
        }
        if (!scanReady || !pendingOps.isEmpty()) {
            return;
        }
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            setStatus("请扫描团购券，或先输入券码。", true);
            return;
        }
        codeInput.setText("");
        JSONObject body = new JSONObject();
        putSafe(body, "code", code);
        postAction("prepare", body);
    }

    /**
     * Unlike postAction, this does not check pendingOps, so records can still be loaded while an
     * outcome is unconfirmed. The reply goes to a kind 1 MultiTypeCallback holding this panel.
     */
    public final void queryRecords() {
        if (!isDialogValid() || busy) {
            return;
        }
        setBusy(true);
        setStatus("正在核对本店能力及核销记录…", false);
        MultiTypeCallback recordsCallback = new MultiTypeCallback(1, this);
        apiClient.get("/api/pos/douyin/records", recordsCallback);
    }

    /**
     * A pendingOps entry for the id overrides the server state in both label and colour. For
     * example, state PREPARED with a pending cancel shows the cancel-awaiting label in DANGER.
     */
    public final void renderRecord(LinearLayout parent, JSONObject record, boolean actionable) {
        LinearLayout card = newCard();
        addWithMargin(parent, card, 12);
        String id = record.optString("id");
        String state = record.optString("state");
        String pending = pendingOps.get(id);
        String status = pending == null ? switch (state) {
            case "PREPARED" -> "已查券 · 尚未核销";
            case "VERIFIED" -> "官方确认已核销";
            case "CANCELLED" -> "官方确认已撤销";
            case "UNKNOWN" -> "核销结果待核对";
            case "CANCEL_UNKNOWN" -> "撤销结果待核对";
            default -> "请求处理中";
        } : "cancel".equals(pending) ? "撤销结果待核对" : "核销结果待核对";
        int color = pending != null ? UiStyle.DANGER : "VERIFIED".equals(state) || "CANCELLED".equals(state)
                ? UiStyle.GREEN_DARK : UiStyle.DANGER_BROWN;
        addText(card, status, 14, color, true, 0);
        if (!record.optString("title").isEmpty()) {
            addText(card, record.optString("title"), 17, UiStyle.TEXT_PRIMARY, true, 8);
        }
        if (!record.optString("certificateHint").isEmpty()) {
            addText(card, "券码 " + record.optString("certificateHint"), 13, UiStyle.TEXT_SECONDARY, false, 4);
        }
        addText(card, record.optString("message"), 14, UiStyle.TEXT_SECONDARY, false, 8);
        // Verify buttons appear only on the live scan result in PREPARED state, one per supported
        // coupon. They also need scanning ready, read-only off and nothing pending; history
        // records in PREPARED get a rescan hint instead.
        if ("PREPARED".equals(state) && actionable) {
            JSONArray coupons = record.optJSONArray("coupons");
            if (coupons != null) {
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject coupon = coupons.optJSONObject(i);
                    if (coupon == null) continue;
                    LinearLayout row = newColumn();
                    addWithMargin(card, row, 16);
                    addText(row, coupon.optString("title", "抖音团购券"), 17, UiStyle.TEXT_PRIMARY, true, 0);
                    addText(row, "券码 " + coupon.optString("certificateHint"), 13, UiStyle.TEXT_SECONDARY, false, 4);
                    addText(row, coupon.optString("note"), 14,
                            coupon.optBoolean("supported") ? UiStyle.TEXT_SECONDARY : UiStyle.DANGER,
                            false, 8);
                    if (coupon.optBoolean("supported") && scanReady && !readOnly && pendingOps.isEmpty()) {
                        int index = coupon.optInt("index");
                        addButton(row, "确认核销这一张券", true, true,
                                new DispatchTask2(this, coupon, id, index));
                    }
                }
            }
            if (readOnly) {
                addText(card, "只读查券模式已开启，本次不会提交核销。", 13, UiStyle.DANGER_BROWN, true, 12);
            }
        } else if ("PREPARED".equals(state)) {
            addText(card, "历史查券记录，请重新扫描后核销。", 13, UiStyle.TEXT_SECONDARY, false, 8);
        } else {
            addButton(card, "查询原券官方状态", false, false, new CouponActionTask(this, id, 2));
        }
        // A PREPARED record can still be pending, because updatePending keeps entries for
        // PREPARED. An example is an attempt marked verify while SUBMITTING and later reported
        // PREPARED; it gets a warning and its own query button.
        if (pendingOps.containsKey(id) && "PREPARED".equals(state)) {
            addText(card, "本次操作结果待核对，请先查询原券官方状态。", 13, UiStyle.DANGER, true, 12);
            addButton(card, "查询原券官方状态", false, false, new CouponActionTask(this, id, 3));
        }
        // The cancel button is not tagged gated, so scanReady does not matter. Adding it to
        // gatedButtons still disables it while any attempt is pending.
        if (record.optBoolean("canCancel")) {
            Button cancel = addButton(card, "撤销本次核销", false, false, new CouponActionTask(this, id, 4));
            gatedButtons.add(cancel);
        }
        addText(card, DateFormats.formatMinute(record.optString("createdAt")), 12, UiStyle.TEXT_SECONDARY, false, 12);
    }

    /**
     * Rebuilds the history list from recordsResponse as non-actionable cards. It skips records
     * flagged test and the one already shown as the current scan result, so that record is not
     * listed twice.
     */
    public final void renderRecords() {
        if (recordsLayout == null) {
            return;
        }
        clearButtons(recordsLayout);
        recordsLayout.removeAllViews();
        recordsLayout.setVisibility(recordsExpanded ? View.VISIBLE : View.GONE);
        if (!recordsExpanded) {
            return;
        }
        addText(recordsLayout, "核销记录", 16, UiStyle.TEXT_PRIMARY, true, 0);
        addText(recordsLayout, "已读取当前收银员记录，操作后同步刷新。",
                13, UiStyle.TEXT_SECONDARY, false, 4);
        JSONArray attempts = recordsResponse.optJSONArray("attempts");
        int shown = 0;
        if (attempts != null) {
            for (int i = 0; i < attempts.length(); i++) {
                JSONObject record = attempts.optJSONObject(i);
                if (record == null || record.optBoolean("test")) continue;
                if (currentResult != null && currentResult.optString("id").equals(record.optString("id"))) continue;
                renderRecord(recordsLayout, record, false);
                shown++;
            }
        }
        // Counts only rendered records, so the placeholder also appears when every attempt was
        // filtered out.
        if (shown == 0) {
            addText(recordsLayout, "暂无其他核销记录", 14, UiStyle.TEXT_SECONDARY, false, 12);
        }
    }

    /**
     * Shows the current result as actionable, then one card per other pending attempt. An
     * unconfirmed outcome therefore keeps a visible query button even after a newer scan replaces
     * it. The entry matching the current result is skipped because its own card already covers it.
     */
    public final void renderScanResult() {
        if (scanResultLayout == null) {
            return;
        }
        clearButtons(scanResultLayout);
        scanResultLayout.removeAllViews();
        if (currentResult == null) {
            LinearLayout card = newCard();
            addWithMargin(scanResultLayout, card, 0);
            addText(card, "当前券信息", 15, UiStyle.TEXT_PRIMARY, true, 0);
            addText(card, "扫描后，券商品和使用状态会显示在这里。", 14, UiStyle.TEXT_SECONDARY, false, 8);
        } else {
            addText(scanResultLayout, "本次扫描结果", 16, UiStyle.TEXT_PRIMARY, true, 0);
            renderRecord(scanResultLayout, currentResult, true);
        }
        for (Map.Entry<String, String> item : pendingOps.entrySet()) {
            if (currentResult != null && item.getKey().equals(currentResult.optString("id"))) continue;
            LinearLayout card = newCard();
            addWithMargin(scanResultLayout, card, 12);
            addText(card, "cancel".equals(item.getValue()) ? "原撤销结果待核对" : "原核销结果待核对",
                    15, UiStyle.DANGER, true, 0);
            addText(card, "确认原券官方结果前，暂停新的扫描、核销和撤销。",
                    14, UiStyle.TEXT_SECONDARY, false, 8);
            String operationId = item.getKey();
            addButton(card, "查询原券官方状态", false, false, new CouponActionTask(this, operationId, 0));
        }
    }

    /**
     * The dp argument is the corner radius in dp; the stroke is always 1 dp wide.
     */
    public final GradientDrawable roundedBackground(int color, int dp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(dp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Checks run in this order: dialog and busy, then pendingOps for prepare, verify and cancel
     * only, then read-only or not-ready for verify. Other action names pass the pending check.
     */
    public final void postAction(String action, JSONObject body) {
        if (!isDialogValid() || busy) {
            return;
        }
        if (("prepare".equals(action) || "verify".equals(action) || "cancel".equals(action))
                && !pendingOps.isEmpty()) {
            setStatus("原券操作结果待核对；请先查询原券官方状态，暂不可扫描或提交新的核销、撤销。", true);
            return;
        }
        if ("verify".equals(action) && (readOnly || !scanReady)) {
            setStatus("当前为只读查券模式，请取消勾选后再确认核销。", false);
            return;
        }
        // A prepare drops the old result and its verify buttons before the new request goes out.
        if ("prepare".equals(action)) {
            currentResult = null;
            renderScanResult();
            // addButton leaves new buttons enabled, so refreshButtons must follow any re-render to
            // apply the busy, scanReady and pending rules.
            refreshButtons();
        }
        setBusy(true);
        setStatus("prepare".equals(action) ? "正在查询可用券…" : "正在处理，请等待官方结果…", false);
        // The action name is the last path segment, so verify posts to /api/pos/douyin/verify. The
        // panel, action and body are handed to ActionCallback.
        String endpoint = "/api/pos/douyin/" + action;
        ActionCallback postCallback = new ActionCallback(this, action, body);
        apiClient.request("POST", endpoint, body, postCallback);
    }
    public final TextView createText(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dp(3), 1f);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        FontManager.applyTypeface(text);
        return text;
    }

    /**
     * A button is enabled only if not busy, its tag is not true or scanReady holds, and it is
     * outside gatedButtons or nothing is pending. For example, a gated verify button with busy
     * false, scanReady true and one pending entry is disabled and drawn at 0.45 alpha.
     */
    public final void refreshButtons() {
        for (Button button : buttons) {
            boolean enabled = !busy
                    && (!Boolean.TRUE.equals(button.getTag()) || scanReady)
                    && (!gatedButtons.contains(button) || pendingOps.isEmpty());
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : 0.45f);
        }
        if (codeInput != null) {
            // The code input accepts scans only when not busy, scanning is ready and nothing is
            // pending.
            boolean enabled = !busy && scanReady && pendingOps.isEmpty();
            codeInput.setEnabled(enabled);
            codeInput.setAlpha(enabled ? 1f : 0.55f);
        }
        // The checkboxes are blocked only by busy, so read-only mode and the records list can
        // still be toggled while an outcome is pending.
        if (readOnlyBox != null) {
            readOnlyBox.setEnabled(!busy);
        }
        if (recordsToggleBox != null) {
            recordsToggleBox.setEnabled(!busy);
        }
        if (progressBar != null) {
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike refreshButtons, this does no null checks, so it must run only after manualInputLayout
     * and manualToggleButton exist.
     */
    public final void refreshManualInput() {
        manualInputLayout.setVisibility(manualInputOpen ? View.VISIBLE : View.GONE);
        manualToggleButton.setText(manualInputOpen
                ? "收起手工输入 / 扫码枪输入  −"
                : "手工输入 / 扫码枪输入  +");
        manualToggleButton.setContentDescription(manualInputOpen
                ? "收起手工输入和扫码枪输入，已展开"
                : "展开手工输入和扫码枪输入，已折叠");
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Marks attempts whose outcome is unconfirmed and clears them once the official state settles. */
    public static void updatePending(CouponVerifyPanel panel, JSONObject record) {
        String id = record.optString("id");
        String state = record.optString("state");
        if (id.isEmpty()) return;
        if ("CANCEL_UNKNOWN".equals(state) || "CANCELLING".equals(state)) {
            panel.pendingOps.put(id, "cancel");
        } else if ("UNKNOWN".equals(state) || "SUBMITTING".equals(state)) {
            // A verify marker never overwrites a cancel marker for the same id, so an unconfirmed
            // cancel stays recorded as a cancel.
            if (!"cancel".equals(panel.pendingOps.get(id))) panel.pendingOps.put(id, "verify");
        }
        // For example, id a1 in CANCELLING stores cancel; a later CANCEL_UNKNOWN keeps it, and a
        // later CANCELLED removes it.
        String kind = panel.pendingOps.get(id);
        // A cancel entry and a verify entry both clear on VERIFIED or CANCELLED.
        // Any other state, including PREPARED, leaves the entry in place.
        if (("cancel".equals(kind) && ("CANCELLED".equals(state) || "VERIFIED".equals(state)))
                || ("verify".equals(kind) && ("VERIFIED".equals(state) || "CANCELLED".equals(state)))) {
            panel.pendingOps.remove(id);
        }
    }
}
