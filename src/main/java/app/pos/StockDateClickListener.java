/*
 * Dialog click handler that records a production date for one SKU's stock. It first checks that no
 * inventory save or unsynced stock edit is pending and that the SKU is enabled. It then marks the
 * activity busy, shows a non-cancelable progress dialog, and posts one inventory update whose two
 * callbacks both get that dialog.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StockDateClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final String skuId;
	public final String productionDate;

	public StockDateClickListener(MainActivity activity, String skuId, String productionDate) {
		this.activity = activity;
		this.skuId = skuId;
		this.productionDate = productionDate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		String skuId = this.skuId;
		String productionDate = this.productionDate;
		// inventorySaving serves as a busy flag, set below before the request. Updates are refused
		// while it is set or while stock edits are unsynced, because the body resends the current
		// stock.
		if (activity.inventorySaving || activity.inventorySync.hasUnsynced()) {
			activity.showToast("请先完成库存数量同步。");
			return;
		}
		JSONObject[] entry = activity.findEnabledSku(skuId);
		// With no enabled SKU found, the click ends before any flag is set or request is sent.
		if (entry == null) {
			return;
		}
		activity.inventorySaving = true;
		// The generation counter goes up together with the busy flag, before the request is made.
		activity.catalogSyncGeneration++;
		AlertDialog loading = new FontDialogBuilder(activity)
				.setTitle("正在补录生产日期…")
				.setMessage("正在同步该项存量的保质期批次")
				.setCancelable(false)
				.show();
		JSONArray updates = new JSONArray();
		// The single update holds the SKU id, the stock from entry[1], the chosen date and
		// assignUndated set to true.
		SafeJsonObject item = new SafeJsonObject();
		item.putObject("skuId", skuId);
		item.putInt("stock", entry[1].optInt("stock"));
		item.putObject("productionDate", productionDate);
		item.putBoolean("assignUndated", true);
		updates.put(item);
		ApiClient client = activity.apiClient;
		SafeJsonObject body = new SafeJsonObject();
		body.putObject("updates", updates);
		// Both DialogCallback objects hold the loading dialog and differ only in kind, 1 or 2, so
		// whichever one runs has the dialog to work with.
		client.request("POST", "/api/pos/inventory", body,
				activity.newRequestCallback(new DialogCallback(activity, loading, 1),
						new DialogCallback(activity, loading, 2)));
	}
}
