/*
 * Filters a server response before acting on it, chosen by kind. Kind 0 passes an order detail on
 * to the next callback, and the other kind merges refreshed member data. Each first compares its
 * captured generation number with the activity's current one, so responses to superseded requests
 * are dropped.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

public final class FilteredResponseCallback implements ResultCallback {
	public final int kind;
	public final MainActivity activity;
	public final long requestId;
	public final String expected;
	public final Object next;

	public FilteredResponseCallback(MainActivity activity, long requestId, String expected, Object next, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.requestId = requestId;
		this.expected = expected;
		this.next = next;
	}

	@Override
	public final void onResult(JSONObject json) {
		switch (kind) {
			case 0: {
				MainActivity activity = this.activity; long requestId = this.requestId; String expected = this.expected;
				ResultCallback next = (ResultCallback) this.next;
				// The detail is dropped if any order was expanded or collapsed since the request
				// (orderDetailGeneration changed), if the orders tab is no longer shown, or if the
				// activity is inactive. Only an order whose id equals the expected one is
				// forwarded.
				if (requestId != activity.orderDetailGeneration || !"orders".equals(activity.activeTab) || !activity.active) return;
				JSONObject order = json.optJSONObject("order");
				if (order != null && expected.equals(order.optString("id"))) next.onResult(order);
				else activity.showToast("订单详情不完整，请重新同步"); return;
			}
			default: {
				// Ignore responses for an older request or another store.
				MainActivity activity = this.activity; long requestId = this.requestId; String expected = this.expected; String member = (String) this.next;
				if (requestId != activity.sessionGeneration || !expected.equals(activity.buildCacheKey())) return;
				JSONObject updated = activity.currentMember;
				// The member data is applied only while the current member is still the one with
				// this phone. After that, a non-empty cart is recalculated; otherwise an open sale
				// or members tab is redrawn.
				if (updated == null || !member.equals(updated.optString("phone"))) return;
				activity.mergeMemberInfo(json.optJSONObject("member"));
				if (!activity.cartItems.isEmpty()) activity.resetAndRecalculate();
				else if ("sale".equals(activity.activeTab) || "members".equals(activity.activeTab))
					activity.switchTab(activity.activeTab);
				return;
			}
		}
	}

}
