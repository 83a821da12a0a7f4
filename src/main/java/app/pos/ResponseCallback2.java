/*
 * Holds the success and failure handling for several MainActivity requests, with mode deciding
 * what the three Object fields hold. The three-argument constructor always gives mode 2 with
 * target, payload and callback in that order, while the four-argument one takes callback before
 * payload. In onResult, mode 0 applies a saved delivery arrangement, mode 1 handles a payment
 * reply, and other modes show member lookup results in a MemberLoginDialog. onStatus reads target
 * as MainActivity, payload as the employee and callback as a StockUpdateTask, matching the mode 2
 * constructor, and reports a failed stock save.
 */
package app.pos;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseCallback2 implements ResultCallback, StatusListener {
    public final Object callback;
    public final Object payload;
    public final Object target;
    public final int mode;

    public ResponseCallback2(MainActivity mainActivity, JSONObject jSONObject, StockUpdateTask stockUpdateTask) {
        this.mode = 2;
        this.target = mainActivity;
        this.payload = jSONObject;
        this.callback = stockUpdateTask;
    }

    public ResponseCallback2(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.target = obj;
        this.callback = obj2;
        this.payload = obj3;
    }

    @Override
    public void onResult(JSONObject jSONObject) {
        JSONArray jSONArray;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                Object obj = this.callback;
                JSONObject jSONObject2 = (JSONObject) this.payload;
                // A reply from an earlier apiClient generation is ignored and leaves all state
                // untouched.
                if (obj != mainActivity.apiClient.generation) {
                    return;
                }
                mainActivity.deliveryBusy = false;
                mainActivity.showToast(jSONObject.optString("message", "配送安排已保存"));
                JSONObject optJSONObject = jSONObject.optJSONObject("deliveryDispatch");
                // Without deliveryDispatch the pending list stays as it is.
                if (optJSONObject != null) {
                    JSONArray jSONArray2 = new JSONArray();
                    // Rebuilds pendingOrders: other orders are kept, the saved order is replaced
                    // by the dispatch only when it is scheduled and editable and is dropped
                    // otherwise, and null entries are dropped as well.
                    for (int i = 0; i < mainActivity.pendingOrders.length(); i++) {
                        JSONObject optJSONObject2 = mainActivity.pendingOrders.optJSONObject(i);
                        if (optJSONObject2 != null) {
                            if (!optJSONObject2.optString("orderId").equals(jSONObject2.optString("orderId"))) {
                                jSONArray2.put(optJSONObject2);
                            } else if ("scheduled".equals(optJSONObject.optString("planMode")) && optJSONObject.optBoolean("editable")) {
                                jSONArray2.put(optJSONObject);
                            }
                        }
                    }
                    mainActivity.pendingOrders = jSONArray2;
                }
                Dialog dialog = mainActivity.deliveryDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                mainActivity.updateDeliveryBanner(false);
                // The order feed reloads only while the activity is active and on the orders tab.
                if (mainActivity.active && "orders".equals(mainActivity.activeTab)) {
                    mainActivity.loadOrderFeed(false);
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.getClass();
                SafeJsonObject safeJsonObject = (SafeJsonObject) this.callback;
                // balancePin is removed from the request object as soon as any successful reply
                // arrives.
                safeJsonObject.remove("balancePin");
                // When handlePaymentResult returns false, the reply's paymentIntent is kept, its
                // QR image is shown and status polling restarts.
                if (!mainActivity2.handlePaymentResult(jSONObject)) {
                    JSONObject optJSONObject3 = jSONObject.optJSONObject("paymentIntent");
                    mainActivity2.pendingPaymentIntent = optJSONObject3;
                    // A missing intent decodes an empty string in place of the image data.
                    Bitmap decodeDataUrlBitmap = MainActivity.decodeDataUrlBitmap(optJSONObject3 != null ? optJSONObject3.optString("qrImage") : "");
                    String str = (String) this.payload;
                    // payload is the payment method: "auto" gets the generic caption, and any
                    // other value names that method's label.
                    mainActivity2.showPaymentQrDialog("auto".equals(str) ? "微信 / 支付宝均可扫码" : "请使用" + MainActivity.paymentMethodLabel(str) + "扫描本单收款码", decodeDataUrlBitmap);
                    mainActivity2.restartPaymentStatusPoll();
                    return;
                }
                return;
            default:
                MemberLoginDialog memberLoginDialog = (MemberLoginDialog) this.callback;
                MainActivity activity = ((MainScheduler) this.target).activity;
                // The reply is dropped if the activity is gone or the dialog was closed in the
                // meantime.
                if (activity.isDestroyed() || !memberLoginDialog.isShowing()) {
                    return;
                }
                // Accepts either a "members" array or a single "member" object; a reply with
                // neither yields an empty list.
                JSONArray optJSONArray2 = jSONObject.optJSONArray("members");
                if (optJSONArray2 == null) {
                    optJSONArray2 = new JSONArray();
                    if (jSONObject.optJSONObject("member") != null) {
                        optJSONArray2.put(jSONObject.optJSONObject("member"));
                    }
                }
                // A single result logs in at once unless the search was by name; name searches,
                // and zero or several results, show the picker.
                if ("name".equals((String) this.payload) || optJSONArray2.length() != 1) {
                    memberLoginDialog.setBusy(false);
                    FrameLayout frameLayout = memberLoginDialog.extraFrame;
                    frameLayout.removeAllViews();
                    if (optJSONArray2.length() == 0) {
                        memberLoginDialog.showError("未找到顾客，请核对信息或新增顾客");
                        return;
                    }
                    memberLoginDialog.hideKeyboard();
                    memberLoginDialog.keypadGrid.setVisibility(View.GONE);
                    memberLoginDialog.lookupButton.setVisibility(View.GONE);
                    TextView textView = memberLoginDialog.messageView;
                    textView.setTextColor(MemberLoginDialog.secondaryTextColor);
                    // At 20 or more results a fixed caption replaces the count, e.g. 3 results
                    // give a caption with "3".
                    textView.setText(optJSONArray2.length() >= 20 ? "显示最多 20 位顾客，可输入更详细的昵称" : "找到 " + optJSONArray2.length() + " 位顾客，请选择");
                    ScrollView scrollView = new ScrollView(memberLoginDialog.activity);
                    LinearLayout createVerticalLayout = memberLoginDialog.createVerticalLayout();
                    int i3 = 0;
                    while (i3 < optJSONArray2.length()) {
                        JSONObject optJSONObject4 = optJSONArray2.optJSONObject(i3);
                        if (optJSONObject4 != null) {
                            LinearLayout createVerticalLayout2 = memberLoginDialog.createVerticalLayout();
                            // Each row is tagged member-result-<index>, counted over the raw
                            // array, so null entries leave gaps in the numbering.
                            createVerticalLayout2.setTag("member-result-".concat(String.valueOf(i3)));
                            createVerticalLayout2.setPadding(memberLoginDialog.dp(18.0f), memberLoginDialog.dp(13.0f), memberLoginDialog.dp(18.0f), memberLoginDialog.dp(13.0f));
                            createVerticalLayout2.setMinimumHeight(memberLoginDialog.dp(72.0f));
                            createVerticalLayout2.setBackground(memberLoginDialog.createStateBackground(MemberLoginDialog.inputBackgroundColor));
                            createVerticalLayout2.setFocusable(true);
                            String optString = optJSONObject4.optString("name", optJSONObject4.optString("nickname", "顾客"));
                            String optString2 = optJSONObject4.optString("level");
                            jSONArray = optJSONArray2;
                            createVerticalLayout2.addView(memberLoginDialog.createTextView(optString + (optString2.isEmpty() ? "" : " · ".concat(optString2)), 20, MemberLoginDialog.primaryTextColor, true));
                            String optString3 = optJSONObject4.optString("phone");
                            // Only 11-digit phones are masked: 13812345678 becomes 138****5678,
                            // and other values are shown as they are.
                            if (optString3.matches("[0-9]{11}")) {
                                optString3 = optString3.substring(0, 3) + "****" + optString3.substring(7);
                            }
                            String optString4 = optJSONObject4.optString("customerCode");
                            createVerticalLayout2.addView(memberLoginDialog.createTextView(optString3 + (optString4.isEmpty() ? "" : "  ·  会员ID ".concat(optString4)), 15, MemberLoginDialog.secondaryTextColor, false));
                            // Tapping a row uses MemberClickListener mode 1, which logs that
                            // member in through the dialog.
                            createVerticalLayout2.setOnClickListener(new MemberClickListener(memberLoginDialog, optJSONObject4, 1));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                            layoutParams.bottomMargin = memberLoginDialog.dp(10.0f);
                            createVerticalLayout.addView(createVerticalLayout2, layoutParams);
                        } else {
                            jSONArray = optJSONArray2;
                        }
                        i3++;
                        optJSONArray2 = jSONArray;
                    }
                    scrollView.addView(createVerticalLayout);
                    frameLayout.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
                    frameLayout.setMinimumHeight(memberLoginDialog.dp(160.0f));
                    memberLoginDialog.inputField.clearFocus();
                    return;
                }
                // Exactly one match from a non-name search: that member is logged in directly.
                MainActivity.onMemberLoggedIn(activity, optJSONArray2.optJSONObject(0), memberLoginDialog);
                return;
        }
    }

    @Override
    public void onStatus(String str, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        // Ignored when the activity is destroyed or the current employee has changed since the
        // request; the employee is compared by identity, not content.
        if (mainActivity.isDestroyed() || mainActivity.currentEmployee != (JSONObject) this.payload) {
            return;
        }
        ((StockUpdateTask) this.callback).markFailed(str);
        // 401 always, and 403 only with a message starting with a specific prefix, go to the
        // shared error handler; other failures stay local with a warning status and a toast.
        if (i == 401 || (i == 403 && str != null && str.startsWith("商家认证已失效"))) {
            mainActivity.handleRequestError(str, i);
            return;
        }
        mainActivity.setStatus("库存未同步", MainActivity.COLOR_WARNING);
        mainActivity.showToast("库存保存失败，请在该商品行点重试：" + str);
    }
}
