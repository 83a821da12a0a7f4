/*
 * Handles responses to three requests, chosen by mode: mode 0 reports order feed failures, mode 1
 * applies the catalog, and other modes handle the expiry feed. Failures arrive through onStatus
 * and successes through onResult. The report and expiry paths first compare requestId with the
 * activity's current sequence, so late responses change nothing. Mode 1 does no such check and
 * passes requestId on to applyFontTheme.
 */
package app.pos;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvalin.pos.MainActivity;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseCallback implements StatusListener, ResultCallback {
    public final int mode;
    public final MainActivity activity;
    public final long requestId;

    public ResponseCallback(MainActivity activity, long requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onStatus(String message, int responseStatus) {
        switch (mode) {
            case 0: {
                // A stale failure is ignored, and a current one empties the order report cache
                // before anything else.
                if (requestId != activity.reportFeedSeq) return;
                activity.orderReportCache.clear();
                // Too many rows: shrink the range to 7 days (or 1) and retry.
                if (responseStatus == 413 && activity.reportMaxDays > 1) {
                    // A limit above 7 drops to 7, and a limit of 7 or less drops to 1. Once the
                    // limit is 1, a 413 is no longer retried and falls through to the error
                    // screen.
                    activity.reportMaxDays = activity.reportMaxDays > 7 ? 7 : 1;
                    if (activity.reportPresetDays > activity.reportMaxDays) activity.reportPresetDays = activity.reportMaxDays;
                    // The start is pulled forward so the range fits the new limit, counting the
                    // end day: with a limit of 7 the earliest start is the end date minus 6 days.
                    // The string comparison orders dates correctly because LocalDate.toString
                    // gives yyyy-MM-dd.
                    LocalDate earliest = LocalDate.parse(activity.reportEndDate).minusDays(activity.reportMaxDays - 1);
                    if (activity.reportStartDate.compareTo(earliest.toString()) < 0) activity.reportStartDate = earliest.toString();
                    activity.showToast("明细过多，已缩短为 " + activity.reportMaxDays + " 天后重试");
                    activity.loadReportFeed();
                    return;
                }
                // The error screen is drawn only on the report tab and never for a 401. A 403 gets
                // a permission message, and any other status gets the server message after a
                // failure prefix.
                if ("report".equals(activity.activeTab) && responseStatus != 401) {
                    activity.contentFrame.removeAllViews();
                    ViewGroup column = activity.createColumn(0);
                    column.addView(activity.createChip(responseStatus == 403
                            ? "当前设备没有报表权限，请在商家后台核对"
                            : "报表同步失败：" + message));
                    // Three full-width 48 dp buttons follow, to retry the current dates, view
                    // today or pick a range. They use MainActionRunner kinds 19, 21 and 16.
                    Button retry = activity.createActionButton("重试当前日期",
                            true, new MainActionRunner(activity, 19));
                    LinearLayout.LayoutParams retryParams =
                            new LinearLayout.LayoutParams(-1, activity.dpToPx(48));
                    activity.setMarginsDp(retryParams, 0, 12, 0, 0);
                    column.addView(retry, retryParams);
                    Button today = activity.createActionButton("查看今天",
                            false, new MainActionRunner(activity, 21));
                    LinearLayout.LayoutParams todayParams =
                            new LinearLayout.LayoutParams(-1, activity.dpToPx(48));
                    activity.setMarginsDp(todayParams, 0, 8, 0, 0);
                    column.addView(today, todayParams);
                    Button range = activity.createActionButton("选择日期范围",
                            false, new MainActionRunner(activity, 16));
                    LinearLayout.LayoutParams rangeParams =
                            new LinearLayout.LayoutParams(-1, activity.dpToPx(48));
                    activity.setMarginsDp(rangeParams, 0, 8, 0, 0);
                    column.addView(range, rangeParams);
                    activity.contentFrame.addView(column);
                }
                // After a 403 the sequence is bumped, so any other response still arriving for
                // this request is ignored.
                if (responseStatus == 403) activity.reportFeedSeq++;
                activity.handleRequestError(message, responseStatus);
                return;
            }
            default: {
                if (requestId != activity.expiryRequestId) return;
                // A 404 shows a fixed not-supported message instead of the server text.
                activity.expirySyncError = responseStatus == 404 ? "当前服务尚未支持保质期提醒" : message;
                activity.onBatchesLoaded();
                // Only auth failures go on to handleRequestError. Other failures are shown only
                // through expirySyncError.
                if (responseStatus == 401 || responseStatus == 403)
                    activity.handleRequestError(message, responseStatus);
                return;
            }
        }
    }

    @Override
    public void onResult(JSONObject json) {
        switch (mode) {
            case 1: {
                // The catalog is stored and the font theme applied before the screen is chosen.
                // The merchant id is empty when merchant is absent.
                activity.catalog = json;
                JSONObject merchant = json.optJSONObject("merchant");
                activity.applyFontTheme(json.optJSONObject("store"), merchant == null ? "" : merchant.optString("id"), requestId);
                JSONArray products = json.optJSONArray("products");
                // A signed-in employee with an empty or missing product list is handled as needing
                // authentication.
                if (activity.currentEmployee != null && (products == null || products.length() == 0))
                    activity.handleAuthRequired();
                // Without an employee, device binding is shown when deviceInfo is null, and the
                // PIN pad otherwise. With an employee, a non-empty cart is recalculated against
                // the new catalog before the main layout is built.
                if (activity.currentEmployee == null) {
                    if (activity.deviceInfo == null) activity.showDeviceBinding();
                    else activity.showStaffPinPad();
                } else {
                    if (!activity.cartItems.isEmpty()) activity.resetAndRecalculate();
                    activity.buildMainLayout();
                }
                return;
            }
            default: {
                if (requestId != activity.expiryRequestId) return;
                activity.batchData = json.optJSONObject("expiry");
                // An empty expirySyncError marks expiry data as present. Any other value is shown as
                // the message.
                activity.expirySyncError = activity.batchData == null ? "服务器未返回保质期数据，请重新同步" : "";
                activity.onBatchesLoaded();
                return;
            }
        }
    }
}
