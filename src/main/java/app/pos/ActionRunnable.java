package app.pos;

import android.graphics.Color;
import android.widget.Button;

import com.jalvalin.pos.MainActivity;

import java.util.Map;

/**
 * kind selects the action. value carries its argument: a category, barcode, key, order id, payment
 * channel or tab.
 */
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
				activity.categoryFilter = value; activity.reloadCatalog(false); return;
			}
			case 1: {
				String barcode = value; MainActivity activity = this.activity;
				// The scanned barcode is kept in lastErrorText, and activeStoreId is set to
				// "payment" before the scanner starts.
				activity.lastErrorText = barcode; activity.activeStoreId = "payment";
				activity.startScanner("payment"); return;
			}
			case 2: {
				// While a login request is in flight, confirmDialog is true and PIN keys are
				// ignored.
				MainActivity activity = this.activity; if (activity.confirmDialog) return;
				// The PIN pad accepts clear, backspace, and single digits up to 4.
				String digit = value; if ("清除".equals(digit)) activity.filterStatus = "";
				else if ("退格".equals(digit)) activity.filterStatus = activity.filterStatus.isEmpty()
						? "" : activity.filterStatus.substring(0, activity.filterStatus.length() - 1);
				else if (digit.matches("[0-9]") && activity.filterStatus.length() < 4)
					activity.filterStatus += digit;
				// At 4 digits the login is sent once, and confirmDialog blocks repeats. Below 4
				// the pad is redrawn.
				if (activity.filterStatus.length() == 4) {
					if (!activity.confirmDialog && activity.filterStatus.matches("[0-9]{4}")) {
						activity.confirmDialog = true; activity.showLoading("正在验证员工身份…");
						SafeJsonObject body = new SafeJsonObject();
						body.putObject("pin", activity.filterStatus);
						activity.apiClient.request("POST", "/api/pos/login", body, activity.newRequestCallback(
								new PosResponseHandler(activity, 6), new PosResponseHandler(activity, 7)));
					}
				} else activity.showStaffPinPad(); return;
			}
			case 3: {
				activity.switchTab(value); return;
			}
			case 4: {
				MainActivity activity = this.activity; String key = value;
				// Tapping an expanded order collapses it. Bumping lastPollAt makes a detail
				// response still arriving for it stale.
				if (activity.expandedIds.contains(key)) {
					activity.lastPollAt++; activity.expandedIds.remove(key);
					activity.responseCache.remove(key); activity.renderOrders();
				} else activity.fetchOrder(key, new PaymentCallback2(activity, key, 5)); return;
			}
			case 5: {
				MainActivity activity = this.activity;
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
				// The channel cannot change while a payment is pending or unresolved. Picking the
				// current channel does nothing.
				if (activity.paymentPending || activity.discountEnabled || activity.pendingPayment != null)
					activity.showToast("请先核对本次收款结果");
				else if (!activity.paymentChannel.equals(selected)) {
					activity.paymentChannel = selected; activity.resetAndRecalculate();
				} return;
			}
			case 10: {
				MainActivity activity = this.activity;
				String tab = activity.subTab = value;
				activity.reloadCatalog(false);
				// The campaigns tab also starts a sync, but only when nothing else is busy.
				if ("campaigns".equals(tab)) if (!activity.isBusy()) activity.sync(false);
				return;
			}
			default: {
				MainActivity activity = this.activity;
				activity.hideKeyboard(); String category = activity.activeCategory = value;
				// All category tabs are restyled so that only the selected one is highlighted.
				for (Map.Entry<String, Button> entry : activity.categoryTabs.entrySet()) {
					boolean active = entry.getKey().equals(category);
					entry.getValue().setTextColor(active ? Color.WHITE : MainActivity.accentColor);
					entry.getValue().setBackground(activity.createBadgeDrawable(active ? MainActivity.accentColor :
							MainActivity.COLOR_BACKGROUND, 10, 0, 0));
				}
				activity.refreshShelves(true); return;
			}
		}
	}
}
