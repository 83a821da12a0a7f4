/*
 * Runs one UI action on MainActivity, chosen by kind and driven by a single string value. The
 * actions cover category filters, payment scanning, PIN entry with staff login, tab switches,
 * order expansion and detail fetches, payment method choice, product views and shelf categories.
 * Each case writes the value into activity state and then redraws or starts a request. The
 * runnable's own fields are final, so it keeps no state between runs.
 */
package app.pos;

import android.graphics.Color;
import android.widget.Button;

import com.jalvalin.pos.MainActivity;

import java.util.Map;

public final class ActionRunnable implements Runnable {
	public final int kind; public final MainActivity activity; public final String value;

	public ActionRunnable(MainActivity activity, String value, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				// Kind 0 stores the value as the category filter and redraws the sale screen with
				// false.
				activity.categoryFilter = value; activity.renderSaleScreen(false); return;
			}
			case 1: {
				String provider = value; MainActivity activity = this.activity;
				// The value (the payment provider) is kept in scanChannel, and lastScanMode is set to
				// "payment" before the scanner starts.
				activity.scanChannel = provider; activity.lastScanMode = "payment";
				activity.openScanner("payment"); return;
			}
			case 2: {
				// While a login request is in flight, verifying is true and PIN keys are
				// ignored.
				MainActivity activity = this.activity; if (activity.verifying) return;
				// 清除 clears the code and 退格 drops the last digit, doing nothing when the code is
				// empty. A single digit is appended only while fewer than 4 are held, so the code
				// never grows past 4 characters.
				String digit = value; if ("清除".equals(digit)) activity.cashierCode = "";
				else if ("退格".equals(digit)) activity.cashierCode = activity.cashierCode.isEmpty()
						? "" : activity.cashierCode.substring(0, activity.cashierCode.length() - 1);
				else if (digit.matches("[0-9]") && activity.cashierCode.length() < 4)
					activity.cashierCode += digit;
				// At 4 digits the login is sent once, and verifying blocks repeats. Below 4
				// the pad is redrawn.
				if (activity.cashierCode.length() == 4) {
					// The four-digit check means only an all-digit code is sent. The request is
					// handed to newRequestCallback with PosResponseHandler kinds 6 and 7.
					if (!activity.verifying && activity.cashierCode.matches("[0-9]{4}")) {
						activity.verifying = true; activity.showLoadingScreen("正在验证员工身份…");
						SafeJsonObject body = new SafeJsonObject();
						body.putObject("pin", activity.cashierCode);
						activity.apiClient.request("POST", "/api/pos/login", body, activity.newRequestCallback(
								new PosResponseHandler(activity, 6), new PosResponseHandler(activity, 7)));
					}
				} else activity.showStaffPinPad(); return;
			}
			case 3: {
				activity.switchTab(value); return;
			}
			case 4: {
				// Kind 4 toggles an order row, and expandedIds holds the keys of the orders
				// currently expanded.
				MainActivity activity = this.activity; String key = value;
				// Tapping an expanded order collapses it. Bumping orderDetailGeneration makes a detail
				// response still arriving for it stale.
				if (activity.expandedIds.contains(key)) {
					activity.orderDetailGeneration++; activity.expandedIds.remove(key);
					activity.responseCache.remove(key); activity.renderOrders();
				} else activity.fetchOrder(key, new PaymentCallback2(activity, key, 5)); return;
			}
			case 5: {
				MainActivity activity = this.activity;
				// Kinds 5 to 8 each fetch the order named by value. They differ only in the
				// PosResponseHandler kind that receives it: 17, 15, 14 and 19.
				activity.fetchOrder(value, new PosResponseHandler(activity, 17)); return;
			}
			case 6: {
				MainActivity activity = this.activity;
				activity.fetchOrder(value, new PosResponseHandler(activity, 15)); return;
			}
			case 7: {
				MainActivity activity = this.activity;
				activity.fetchOrder(value, new PosResponseHandler(activity, 14)); return;
			}
			case 8: {
				MainActivity activity = this.activity;
				activity.fetchOrder(value, new PosResponseHandler(activity, 19)); return;
			}
			case 9: {
				MainActivity activity = this.activity;
				String selected = value;
				// A method change is refused while a payment is pending, a status poll is running
				// or a payment intent is held. This stops the method from changing under an
				// unresolved payment, and choosing the method already set does nothing.
				if (activity.paymentPending || activity.statusPollInFlight || activity.pendingPaymentIntent != null)
					activity.showToast("请先核对本次收款结果");
				else if (!activity.paymentMethod.equals(selected)) {
					activity.paymentMethod = selected; activity.resetAndRecalculate();
				} return;
			}
			case 10: {
				MainActivity activity = this.activity;
				// Kind 10 records the product view and redraws. Opening campaigns also starts
				// sync(false), but only when the activity is not busy.
				String tab = activity.productView = value;
				activity.renderSaleScreen(false);
				if ("campaigns".equals(tab)) if (!activity.isBusy()) activity.sync(false);
				return;
			}
			default: {
				MainActivity activity = this.activity;
				// The default kind selects a shelf category. Every category button is restyled,
				// white on green for the selected key and green on the background colour for the
				// rest, before the shelves are refreshed.
				activity.hideKeyboard(); String category = activity.selectedCategory = value;
				for (Map.Entry<String, Button> entry : activity.categoryLabels.entrySet()) {
					boolean active = entry.getKey().equals(category);
					entry.getValue().setTextColor(active ? Color.WHITE : MainActivity.COLOR_GREEN);
					entry.getValue().setBackground(activity.createBadgeDrawable(active ? MainActivity.COLOR_GREEN :
							MainActivity.COLOR_BACKGROUND, 10, 0, 0));
				}
				activity.refreshShelves(true); return;
			}
		}
	}
}
