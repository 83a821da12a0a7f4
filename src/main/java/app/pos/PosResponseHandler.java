/*
 * Routes server replies back into the activity. One class serves as both the success callback
 * (onResult) and the status callback (onStatus), and the mode fixed at construction picks the
 * branch. Success branches cover member codes, payment recovery, refund results, staff login,
 * device binding, delivery display, starting a refund, clock-in and, by default, receipt printing.
 * Status branches handle unconfirmed payment or recharge checks, login and binding failures, and
 * going offline. The class also sends stock updates and quote submissions through the activity's
 * apiClient.
 */
package app.pos;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.profile.MultiTypeCallback;
import app.pos.data.PosHelper;
import common.ActionRequest;
import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PosResponseHandler implements ResultCallback, StatusListener {
    public final MainActivity activity;
    public final int mode;

    public PosResponseHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject body) {
        MainActivity a = activity;
        // Any mode without its own case here, including the modes handled only in onStatus, falls
        // to the default branch, which may print a receipt.
        switch (mode) {
            case 0: {
                // When applyMember returns false nothing else happens. Otherwise the countdown
                // stops, the product view is shown and totals are recalculated.
                if (a.applyMember(body.optJSONObject("member"))) {
                    a.cancelMemberCountdown();
                    a.productView = "products";
                    a.showToast("会员码识别成功");
                    a.resetAndRecalculate();
                    // With an empty cart, the current tab is switched to again so it redraws after
                    // the product view change.
                    if (a.cartItems.isEmpty()) {
                        a.switchTab(a.activeTab);
                    }
                }
                break;
            }
            case 1: {
                // pendingRefresh is cleared first so it is dropped even when handlePaymentResult
                // takes over the response.
                a.pendingRefresh = false;
                // If handlePaymentResult does not handle the response, the status decides. Any of
                // the five listed statuses means the original collection did not settle, so
                // recovery state is cleared and a new collection is allowed. Any other status
                // reopens the original QR code.
                if (!a.handlePaymentResult(body)) {
                    String collectionStatus = body.optString("status");
                    if ("not_found".equals(collectionStatus) || "failed".equals(collectionStatus) || "create_failed".equals(collectionStatus)
                            || "canceled".equals(collectionStatus) || "expired".equals(collectionStatus)) {
                        a.clearCollectionRecovery();
                        a.rechargeRequest = null;
                        a.paymentPending = false;
                        a.showToast("原收款已核对，未确认到账，可重新收款");
                    } else {
                        // The original collection is still open: show its QR code again
                        JSONObject recoveredPayment = body.optJSONObject("paymentIntent");
                        a.pendingPaymentIntent = recoveredPayment;
                        a.showPaymentQrDialog("恢复原收款单",
                                MainActivity.decodeDataUrlBitmap(recoveredPayment != null ? recoveredPayment.optString("qrImage") : ""));
                        a.restartPaymentStatusPoll();
                    }
                }
                break;
            }
            case 5: {
                // A status of processing shows the server's message, or a default one; any other
                // status shows the completed text. Bootstrap and the order feed reload in both
                // cases.
                a.showToast("processing".equals(body.optString("status"))
                        ? body.optString("message", "退款结果确认中，确认成功后恢复库存") : "退款已处理，库存和会员资产按结果恢复");
                a.loadBootstrap();
                a.loadOrderFeed(false);
                break;
            }
            case 6: {
                // Staff login: the draft and the session are reset before the new employee and
                // token are applied. Both are then saved together as the encrypted session entry.
                a.clearDraft();
                a.resetSession(false);
                a.verifying = false;
                a.cashierCode = "";
                a.currentEmployee = body.optJSONObject("employee");
                String token = body.optString("posToken");
                a.apiClient.setToken(token);
                EncryptedPrefs prefs = a.encryptedPrefs;
                JSONObject json = new JSONObject();
                try {
                    json.put("token", token).put("employee", a.currentEmployee);
                } catch (Exception e) {
                    prefs.prefs.edit().remove("session").apply();
                    a.loadBootstrap();
                    return;
                }
                prefs.putJson("session", json);
                a.loadBootstrap();
                break;
            }
            case 8: {
                a.clearDraft();
                // Device binding: the merchant and device objects may be absent, so each field
                // falls back to an empty string.
                JSONObject shop = body.optJSONObject("merchant");
                FontManager menu = a.fontManager;
                if (menu != null) menu.reset();
                a.resetSession(true);
                JSONObject device = body.optJSONObject("device");
                // deviceInfo is replaced with a fresh object before it is filled. A JSON error is
                // ignored, and the fields set so far are still saved as merchant_binding.
                JSONObject info = a.deviceInfo = new JSONObject();
                try {
                    info.put("deviceToken", body.optString("deviceToken")).put("expiresAt", body.optString("expiresAt"))
                            .put("merchantCode", shop == null ? "" : shop.optString("merchantCode", ""))
                            .put("merchantName", shop == null ? "" : shop.optString("merchantName", ""))
                            .put("shopName", shop == null ? "" : shop.optString("shopName", ""))
                            .put("deviceId", device == null ? "" : device.optString("id", ""))
                            .put("deviceName", device == null ? "" : device.optString("name", ""))
                            .put("deviceType", device == null ? "" : device.optString("type", ""));
                } catch (Exception ignored) {
                }
                a.encryptedPrefs.putJson("merchant_binding", a.deviceInfo);
                // The device token is passed to apiClient through setStoreId before
                // applyDeviceCredentials runs.
                a.apiClient.setStoreId(body.optString("deviceToken"));
                a.applyDeviceCredentials();
                a.cashierCode = "";
                a.loadBootstrap();
                break;
            }
            case 11: {
                // Clears auth, the cart, the member and the quote before going back to the staff
                // PIN pad.
                a.handleAuthRequired();
                a.cartItems.clear();
                a.currentMember = null;
                a.checkoutQuote = null;
                a.showStaffPinPad();
                break;
            }
            case 14: {
                JSONObject dispatch = body.optJSONObject("deliveryDispatch");
                // Without a deliveryDispatch object only a toast is shown. Otherwise any open
                // delivery dialog is dismissed first, so only one is on screen.
                if (dispatch == null) {
                    a.showToast("配套服务尚未提供配送安排，请更新服务版本");
                } else {
                    if (a.deliveryDialog != null) a.deliveryDialog.dismiss();
                    LinearLayout dialogContent = a.createColumn(0);
                    dialogContent.setPadding(a.dpToPx(16), a.dpToPx(12), a.dpToPx(16), a.dpToPx(12));
                    dialogContent.addView(a.buildOrderCard(dispatch));
                    ScrollView scrollView = new ScrollView(a);
                    scrollView.addView(dialogContent);
                    a.deliveryDialog = new FontDialogBuilder(a).setTitle("配送安排")
                            .setView(scrollView).setNegativeButton("关闭", null).create();
                    a.deliveryDialog.setOnDismissListener(new DismissClearListener(a, 0));
                    a.deliveryDialog.show();
                }
                break;
            }
            case 15: {
                // Modes 15 and 17 both open the refund flow with the reply; only the boolean
                // passed to startRefund differs.
                a.startRefund(body, true);
                break;
            }
            case 17: {
                a.startRefund(body, false);
                break;
            }
            case 18: {
                JSONObject record = body.optJSONObject("record");
                // The clock-in toast adds the record time formatted to the minute, or nothing when
                // no record came back.
                a.showToast("打卡成功 · " + (record != null ? DateFormats.formatMinute(record.optString("at")) : ""));
                break;
            }
            default: {
                PosPeripheralManager printer = a.peripheralManager;
                JSONObject receiptSettings = a.catalog;
                // Default: the reply is handled as an order and printed only when
                // PosHelper.shouldPrintOrder allows it under the activity's catalog settings.
                if (PosHelper.shouldPrintOrder(body, receiptSettings)) {
                    printer.printReceipt(body, receiptSettings, false);
                }
                break;
            }
        }
    }

    @Override
    public void onStatus(String message, int code) {
        MainActivity a = activity;
        // Modes not listed here take the default branch, which handles device unbinding or shows
        // the offline screen.
        switch (mode) {
            case 2: {
                a.pendingRefresh = false;
                a.paymentPending = false;
                // 401 and 403 also go to handleRequestError, but the warning not to collect twice
                // is shown for every code.
                if (code == 401 || code == 403) a.handleRequestError(message, code);
                a.showToast("原收款结果尚未核对，请重试查单，勿重复收款");
                break;
            }
            case 3: {
                a.rechargeBusy = false;
                a.showToast("原现金充值结果待核对，请勿再次收款");
                break;
            }
            case 4: {
                // Clearing statusPollInFlight lets the next poll start. If the loading dialog is
                // the QR dialog, its text switches to the pending-retry message.
                a.statusPollInFlight = false;
                a.setStatus("查单暂时失败，可手动刷新", MainActivity.COLOR_WARNING);
                Dialog payingDialog = a.loadingDialog;
                if (payingDialog instanceof PaymentQrDialog) {
                    PaymentQrDialog paymentDialog = (PaymentQrDialog) payingDialog;
                    paymentDialog.showMessage("收款结果待确认", "网络暂时不可用，正在重试查单，请勿重复收款", true, false);
                    paymentDialog.setStatusText("也可点击下方按钮立即查询");
                }
                break;
            }
            case 7: {
                a.verifying = false;
                a.cashierCode = "";
                // 403 is treated as a lost device binding and leads to the binding screen; any
                // other code shows the message and returns to the staff PIN pad.
                if (code == 403) {
                    a.handleDeviceUnbound();
                    a.showToast("设备绑定已失效，请输入新的设备码");
                    a.showDeviceBinding();
                } else {
                    a.showToast(message);
                    a.showStaffPinPad();
                }
                break;
            }
            case 9: {
                a.showToast(message);
                a.showDeviceBinding();
                break;
            }
            case 10: {
                a.handleRequestError(message, code);
                break;
            }
            case 12: {
                a.handleAuthRequired();
                a.showStaffPinPad();
                break;
            }
            default: {
                // 403 counts as unbinding only when deviceInfo exists. With no binding, or for
                // other codes, the offline screen shows the message.
                if (code == 403 && a.deviceInfo != null) {
                    a.handleDeviceUnbound();
                    a.handleAuthRequired();
                    a.showToast("设备绑定已失效，请输入新的设备码");
                    a.showDeviceBinding();
                } else {
                    a.showOfflineScreen(message);
                }
                break;
            }
        }
    }

    /**
     * Sends one stock update for a product. Without a logged-in employee the task fails at once
     * and nothing is sent. Otherwise the catalog generation is bumped and a resync flagged before
     * the request goes out, and the reply goes to StockUpdateCallback on success or to
     * ResponseCallback2.
     */
    public void updateStock(String productId, int newQty, StockUpdateTask task) {
        MainActivity a = activity;
        JSONObject operator = a.currentEmployee;
        if (operator == null) {
            task.markFailed("请重新登录后再修改库存");
            return;
        }
        a.catalogSyncGeneration++;
        a.catalogResyncPending = true;

        StockEntryState entry = a.inventorySync.lookup(productId);
        // The production date is only sent when the stock goes up
        boolean isAddOnly = entry != null && newQty > entry.quantity;
        String productionDate = (String) a.stockDrafts.get(productId);

        SafeJsonObject update = new SafeJsonObject();
        update.putObject("skuId", productId);
        update.putInt("stock", newQty);
        if (isAddOnly && productionDate != null) {
            update.putObject("productionDate", productionDate);
        }
        JSONArray updates = new JSONArray().put(update);
        SafeJsonObject req = new SafeJsonObject();
        req.putObject("updates", updates);
        a.apiClient.request("POST", "/api/pos/inventory", req, a.newRequestCallback(
                new StockUpdateCallback(a, operator, productId, isAddOnly, productionDate, newQty, task),
                new ResponseCallback2(a, operator, task)));
    }

    /**
     * Parses body as JSON and posts it to /api/quote, with the reply going to MultiTypeCallback
     * type 2 along with the same ActionRequest. If body is not valid JSON, no request is made.
     * Instead, the request's first element is cast to PollScheduler and given a failed result for
     * the second element, which asks the user to pick the products again.
     */
    public void submitQuote(String body, ActionRequest a) {
        MainActivity mainActivity = activity;
        try {
            mainActivity.apiClient.request("POST", "/api/quote", new JSONObject(body), new MultiTypeCallback(2, a));
        } catch (JSONException e) {
            ((PollScheduler) a.first).onPollResult((PollRequest) a.second, null, false, 0,
                    "商品信息暂时无法提交，请重新选择", false);
        }
    }
}
