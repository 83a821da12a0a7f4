package com.jalvalin.pos;
import app.pos.RunnableClick;
import app.pos.FontManager;
import app.pos.SoundChoiceStore;
import app.pos.ApiClient;
import app.pos.MainActionTask;
import app.pos.DateFormats;
import app.pos.UiStyle;
import app.pos.DiskImageCache;
import app.pos.FreshnessWindow;
import app.pos.ImageLoader;
import app.pos.SafeJsonObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity keeps the POS screen state in public fields that helper tasks read and write
 * directly.
 */
public final class MainActivity extends Activity {

        public final void renderRecommendations() {
                        // Each render clears the frame first, so calling this again replaces the
                        // screen instead of stacking copies.
                        contentFrame.removeAllViews();
                        JSONObject result = analysisResult;
                        if (result == null) {
                                        contentFrame.addView(createEmptyLabel("\u6682\u65e0\u8865\u8d27\u5206\u6790\u6570\u636e"));
                                        return;
                        }
                        // A result flagged as disabled shows only the notice, with no summary,
                        // list or paging.
                        if (result.optBoolean("disabled", false)) {
                                        contentFrame.addView(createEmptyLabel("\u667a\u80fd\u8865\u8d27\u5df2\u5728\u914d\u7f6e\u540e\u53f0\u5173\u95ed\uff0c\u7ba1\u7406\u5458\u5f00\u542f\u540e\u5c06\u81ea\u52a8\u751f\u6210\u672c\u95e8\u5e97\u5efa\u8bae\u3002"));
                                        return;
                        }
                        LinearLayout column = createColumn(0);
                        LinearLayout titleRow = new LinearLayout(this);
                        titleRow.setOrientation(0);
                        titleRow.setGravity(16);
                        JSONObject settings = analysisResult.optJSONObject("settings");
                        // Without a settings object a fixed basis label is used. When it exists,
                        // missing day counts are shown as 0 because optInt defaults to 0.
                        String basis = settings == null ? "\u672c\u5e97\u5386\u53f2\u9500\u91cf" : "\u672c\u5e97\u8fd1 " + settings.optInt("recentDays") + "/" + settings.optInt("historyDays") + " \u5929\u51c0\u9500\u91cf";
                        titleRow.addView(createLabel(basis + " \u00b7 \u5e73\u677f\u8ba1\u7b97 \u00b7 \u540c\u6b65\u4e8e " + DateFormats.formatMinute(analysisResult.optString("generatedAt")), 13, COLOR_MUTED, false), new LinearLayout.LayoutParams(0, dpToPx(42), 1.0f));
                        titleRow.addView(createActionButton("\u91cd\u65b0\u5206\u6790", false, new MainActionTask(this, 4)), new LinearLayout.LayoutParams(dpToPx(138), dpToPx(48)));
                        column.addView(titleRow);
                        JSONObject summary = analysisResult.optJSONObject("summary");
                        LinearLayout cards = new LinearLayout(this);
                        cards.setOrientation(0);
                        // A missing summary object shows 0 on every card rather than failing.
                        cards.addView(createInfoCard("\u7acb\u5373\u5904\u7406", String.valueOf(summary == null ? 0 : summary.optInt("urgentCount")), "\u65ad\u8d27\u6216\u5373\u5c06\u65ad\u8d27"), new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f));
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u4f18\u5148\u8865\u8d27", String.valueOf(summary == null ? 0 : summary.optInt("replenishCount")), "\u8fbe\u5230\u52a8\u6001\u8865\u8d27\u70b9"), cardParams);
                        cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u9700\u5173\u6ce8", String.valueOf(summary == null ? 0 : summary.optInt("attentionCount")), "\u6ede\u9500\u3001\u79ef\u538b\u6216\u4f4e\u7f6e\u4fe1"), cardParams);
                        cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u5efa\u8bae\u603b\u91cf", String.valueOf(summary == null ? 0 : summary.optInt("totalRecommendedQuantity")), "\u751f\u4ea7\u4e0e\u91c7\u8d2d\u5408\u8ba1"), cardParams);
                        column.addView(cards);
                        TextView notice = createLabel("\u5efa\u8bae\u4ec5\u4f9b\u751f\u4ea7\u4e0e\u91c7\u8d2d\u53c2\u8003\uff0c\u4e0d\u4f1a\u81ea\u52a8\u4fee\u6539\u5e93\u5b58\u3002\u9500\u552e\u4e0e\u9000\u6b3e\u6309\u53d1\u751f\u65e5\u671f\u7edf\u8ba1\uff1b\u6267\u884c\u524d\u6838\u5bf9\u5b9e\u7269\u5e93\u5b58\u3002", 11, COLOR_MUTED, false);
                        LinearLayout.LayoutParams noticeParams = createFullWidthParams();
                        setMarginsDp(noticeParams, 0, 8, 0, 0);
                        column.addView(notice, noticeParams);
                        // The stale-count warning is added only when at least one SKU needs a
                        // physical count.
                        int requiredCount = summary == null ? 0 : summary.optInt("countRequired");
                        if (requiredCount > 0) {
                                        TextView warning = createLabel("\u6709 " + requiredCount + " \u4e2a SKU \u7684\u76d8\u70b9\u8bb0\u5f55\u8f83\u65e7\uff0c\u5efa\u8bae\u5148\u6838\u5bf9\u5b9e\u7269\u5e93\u5b58\u518d\u6267\u884c\u3002", 12, Color.rgb(118, 83, 41), true);
                                        warning.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
                                        warning.setBackground(createBadgeDrawable(Color.rgb(255, 248, 233), 12, 1, Color.rgb(233, 203, 162)));
                                        LinearLayout.LayoutParams warningParams = createFullWidthParams();
                                        setMarginsDp(warningParams, 0, 10, 0, 8);
                                        column.addView(warning, warningParams);
                        }
                        ScrollView scrollView = new ScrollView(this);
                        LinearLayout list = createColumn(0);
                        JSONArray recommendations = analysisResult.optJSONArray("recommendations");
                        int total = recommendations == null ? 0 : recommendations.length();
                        // 200 recommendations per page
                        int pageCount = Math.max(1, (total + 200 - 1) / 200);
                        // If the list has shrunk since the last render, the remembered page is
                        // pulled back to the last page that still exists. Without this the slice
                        // below would start past the end and show an empty page.
                        selectedIndex = Math.min(selectedIndex, pageCount - 1);
                        TextView pageInfo = createLabel("\u5171 " + total + " \u9879\u5efa\u8bae \u00b7 \u7b2c " + (selectedIndex + 1) + " / " + pageCount + " \u9875 \u00b7 \u6309\u4f18\u5148\u7ea7\u6392\u5e8f", 11, COLOR_MUTED, false);
                        LinearLayout.LayoutParams pageInfoParams = createFullWidthParams();
                        setMarginsDp(pageInfoParams, 0, 8, 0, 8);
                        list.addView(pageInfo, pageInfoParams);
                        if (recommendations != null) {
                                        // Page n shows items n*200 up to, but not including,
                                        // min(total, (n+1)*200). For example, page index 1 of 401
                                        // items covers 200 to 399.
                                        int start = selectedIndex * 200;
                                        int end = Math.min(total, (selectedIndex + 1) * 200);
                                        int index = start;
                                        while (index < end) {
                                                        JSONObject item = recommendations.optJSONObject(index);
                                                        LinearLayout row = new LinearLayout(this);
                                                        row.setOrientation(0);
                                                        row.setGravity(16);
                                                        row.setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11));
                                                        row.setBackground(createBadgeDrawable(-1, 14, 1, COLOR_DIVIDER));
                                                        // A missing priority defaults to "P3". That value,
                                                        // and any other unlisted value, falls to the default
                                                        // case and uses the accent color.
                                                        String priority = item.optString("priority", "P3");
                                                        TextView priorityBadge = createLabel(priority, 13, -1, true);
                                                        priorityBadge.setGravity(17);
                                                        int background;
                                                        switch (priority) {
                                                                case "P0":
                                                                        background = COLOR_ERROR;
                                                                        break;
                                                                case "P1":
                                                                        background = COLOR_WARNING;
                                                                        break;
                                                                case "P2":
                                                                        background = Color.rgb(103, 116, 49);
                                                                        break;
                                                                default:
                                                                        background = COLOR_GREEN;
                                                                        break;
                                                        }
                                                        priorityBadge.setBackground(createBadgeDrawable(background, 14, 0, background));
                                                        row.addView(priorityBadge, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(34)));
                                                        LinearLayout productColumn = createColumn(16);
                                                        TextView productName = createLabel(item.optString("productName") + " \u00b7 " + item.optString("skuName"), 14, COLOR_TEXT, true);
                                                        productColumn.addView(productName);
                                                        String confidence = item.optString("confidence");
                                                        String level;
                                                        // Only "medium" and "high" are mapped. Anything
                                                        // else, including a missing field, is shown as the
                                                        // low level.
                                                        switch (confidence) {
                                                                case "medium":
                                                                        level = "\u4e2d";
                                                                        break;
                                                                case "high":
                                                                        level = "\u9ad8";
                                                                        break;
                                                                default:
                                                                        level = "\u4f4e";
                                                                        break;
                                                        }
                                                        TextView meta = createLabel(item.optString("actionLabel") + "\u5efa\u8bae \u00b7 \u7f6e\u4fe1\u5ea6" + level, 11, COLOR_MUTED, false);
                                                        productColumn.addView(meta);
                                                        // Row width is split by weight: badge fixed, product
                                                        // 2, stock 1, action 1, reasons 3.
                                                        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0, dpToPx(48), 2.0f);
                                                        setMarginsDp(productParams, 12, 0, 0, 0);
                                                        row.addView(productColumn, productParams);
                                                        JSONObject metrics = item.optJSONObject("metrics");
                                                        // A missing or JSON-null daysCover shows the
                                                        // no-sales text instead of a number. Any other value
                                                        // is printed as a double followed by the days
                                                        // suffix.
                                                        String days = metrics == null || metrics.isNull("daysCover") ? "\u6682\u65e0\u9500\u91cf" : metrics.optDouble("daysCover") + "\u5929";
                                                        TextView stock = createLabel("\u5e93\u5b58 " + (metrics == null ? 0.0 : metrics.optDouble("available")) + "\n\u53ef\u552e " + days, 12, COLOR_MUTED, false);
                                                        row.addView(stock, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0f));
                                                        TextView replenishment = createLabel(item.optString("action"), 13, COLOR_GREEN_DARK, true);
                                                        row.addView(replenishment, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0f));
                                                        JSONArray reasons = item.optJSONArray("reasons");
                                                        StringBuilder text = new StringBuilder();
                                                        if (reasons != null) {
                                                                        int i = 0;
                                                                        while (i < reasons.length()) {
                                                                                        if (i > 0) {
                                                                                                        text.append("\n");
                                                                                        }
                                                                                        text.append("\u00b7 ").append(reasons.optString(i));
                                                                                        i++;
                                                                        }
                                                        }
                                                        TextView reasonText = createLabel(text.toString(), 11, COLOR_MUTED, false);
                                                        // The reasons are one per line with a bullet prefix,
                                                        // and only the first three lines are shown.
                                                        reasonText.setMaxLines(3);
                                                        row.addView(reasonText, new LinearLayout.LayoutParams(0, dpToPx(54), 3.0f));
                                                        LinearLayout.LayoutParams rowParams = createFullWidthParams();
                                                        setMarginsDp(rowParams, 0, 7, 0, 0);
                                                        list.addView(row, rowParams);
                                                        index++;
                                        }
                        }
                        scrollView.addView(list);
                        // A height of 0 with weight 1 lets the scroll view take all the space left
                        // over, which keeps the paging row below it on screen however long the
                        // list is.
                        column.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                        LinearLayout paging = new LinearLayout(this);
                        // "Previous" appears only after the first page and "next" only while more
                        // pages follow. On a single page the paging row is left empty.
                        if (selectedIndex > 0) {
                                        Button previous = createActionButton("\u4e0a\u4e00\u9875", false, new MainActionTask(this, 5));
                                        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                                        setMarginsDp(previousParams, 0, 8, 8, 0);
                                        paging.addView(previous, previousParams);
                        }
                        if (selectedIndex + 1 < pageCount) {
                                        Button next = createActionButton("\u4e0b\u4e00\u9875", false, new MainActionTask(this, 6));
                                        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                                        setMarginsDp(nextParams, 0, 8, 0, 0);
                                        paging.addView(next, nextParams);
                        }
                        column.addView(paging);
                        contentFrame.addView(column, new LinearLayout.LayoutParams(-1, -1));
        }


        /**
         * With no image loader this returns before anything else runs. That means the dialog is
         * not dismissed, the auth state is not reset and the sound choice is not switched.
         */
        public final void applyDeviceCredentials() {
                        if (imageLoader == null) {
                                        return;
                        }
                        String credentialKey = "";
                        JSONObject info = deviceInfo;
                        if (info != null) {
                                        String merchantCode = info.optString("merchantCode");
                                        String deviceIdentifier = deviceInfo.optString("deviceId");
                                        // The key is kept unless both parts are blank
                                        boolean blank = true;
                                        for (String part : new String[] {merchantCode, deviceIdentifier}) {
                                                        int i = 0;
                                                        while (blank && i < part.length()) {
                                                                        int codePoint = part.codePointAt(i);
                                                                        if (!Character.isWhitespace(codePoint)) {
                                                                                        blank = false;
                                                                        }
                                                                        i += Character.charCount(codePoint);
                                                        }
                                        }
                                        if (!blank) {
                                                        // If only one part is blank, the key still keeps the
                                                        // separator, for example ":" followed by the device
                                                        // id.
                                                        credentialKey = merchantCode + ":" + deviceIdentifier;
                                        }
                        }
                        ImageLoader imageCache = imageLoader;
                        String baseUrl = apiClient.baseUrl;
                        DiskImageCache diskCache = imageCache.diskCache;
                        boolean changed = false;
                        synchronized (diskCache) {
                            // A blank credential maps to the empty namespace. Otherwise the
                            // namespace is a hash of the base URL and the trimmed credential, so
                            // another server or another merchant and device pair gets its own
                            // namespace. The lock makes the comparison, the namespace change and
                            // the generation increment one step for anyone else synchronizing on
                            // the same cache.
                            String key = credentialKey.trim().isEmpty() ? "" : DiskImageCache.hashKey(baseUrl + "\n" + credentialKey.trim());
                            if (!diskCache.namespace.equals(key)) {
                                diskCache.namespace = key;
                                ++diskCache.generation;
                                changed = true;
                            }
                        }
                        // The pending work and the memory cache are cleared only when the
                        // namespace actually changed. Reapplying the same credentials keeps
                        // everything already loaded.
                        if (changed) {
                            imageCache.pending.clear();
                            imageCache.memoryCache.evictAll();
                        }
                        // This runs after the cache has been switched. An open alert is dismissed
                        // and forgotten before the auth state is reset and the payment status is
                        // refreshed.
                        Dialog dialog = alertDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            alertDialog = null;
                        }
                        resetAuthState();
                        SoundChoiceStore store = soundChoiceStore;
                        if (store != null) {
                            // The sound choice follows the same base URL and credential key that
                            // selected the image namespace. An empty key is passed through as it
                            // is.
                            store.selectChoice(apiClient.baseUrl, credentialKey);
                        }
                        pollPaymentStatus();
        }

        public final Button createActionButton(String text, boolean primary, Runnable clickAction) {
                        Button button = new Button(this);
                        button.setAllCaps(false);
                        button.setText(text);
                        button.setTextSize(14.0f);
                        button.setTypeface(Typeface.DEFAULT, 1);
                        button.setGravity(17);
                        button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        button.setIncludeFontPadding(false);
                        FontManager.applyTypeface(button);
                        // The value -1 is opaque white, used for text on the filled accent
                        // background.
                        button.setTextColor(primary ? -1 : COLOR_GREEN_DARK);
                        button.setPadding(dpToPx(12), 0, dpToPx(12), 0);
                        button.setBackground(createBadgeDrawable(primary ? COLOR_GREEN : Color.rgb(247, 244, 237), 13, 1, primary ? COLOR_GREEN : COLOR_DIVIDER));
                        // Both minimums are set: setMinHeight is the TextView limit and
                        // setMinimumHeight is the View limit. The button is at least 48dp high
                        // only if both allow it.
                        button.setMinHeight(dpToPx(48));
                        button.setMinimumHeight(dpToPx(48));
                        UiStyle.setRoundedRipple(button, 13);
                        button.setOnClickListener(new RunnableClick(clickAction, 2));
                        return button;
        }

        /**
         * The status line is set before the status code is checked, so it is updated for every
         * error, including the ones that go on to a login or binding screen.
         */
        public final void handleRequestError(String error, int statusCode) {
            setStatus("\u8fde\u63a5\u5f02\u5e38", COLOR_ERROR);
              // A 401 always leads to the staff PIN pad with a fixed toast and returns early, so
              // the server's error text is never shown for it.
              if (statusCode == 401)
              {
                  handleAuthRequired();
                  showToast("\u5458\u5de5\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                  showStaffPinPad();
                  return;
              }
              // Only a 403 whose message starts with this exact prefix unbinds the device and
              // opens device binding. Any other 403 falls through to the plain toast below.
              if (statusCode == 403 && error != null && error.startsWith("\u5546\u5bb6\u8ba4\u8bc1\u5df2\u5931\u6548")) {
                  handleAuthRequired();
                  handleDeviceUnbound();
                  showToast(error);
                  showDeviceBinding();
                  return;
              }
              showToast(error);
        }


}
