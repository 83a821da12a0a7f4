/*
 * Confirms a delivery plan from a dialog. It marks the activity busy, builds a payload with mode,
 * lead time, the plan id the server should still hold and a fresh request id, and redraws the
 * delivery list. It then POSTs the payload to the order's delivery-plan endpoint, with success and
 * error callbacks tied to the session captured before the call.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class DeliveryPlanClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONObject planJson;
    public final String mode;
    public final int leadMinutes;

    public DeliveryPlanClickListener(MainActivity activity, JSONObject planJson, String mode, int leadMinutes) {
        this.activity = activity;
        this.planJson = planJson;
        this.mode = mode;
        this.leadMinutes = leadMinutes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Clicks are dropped while another delivery request runs, when no employee is signed in,
        // or once the activity is inactive.
        if (activity.deliveryBusy || activity.currentEmployee == null || !activity.active) return;
        activity.deliveryBusy = true;
        // The client's generation is captured now so the callbacks can tell if the session changed
        // while the request was in flight.
        Object session = activity.apiClient.generation;
        SafeJsonObject payload = new SafeJsonObject();
        payload.putObject("mode", mode);
        payload.putInt("leadMinutes", leadMinutes);
        payload.putObject("expectedPlanId", planJson.optString("planId"));
        // The UUID has its dashes stripped, which leaves 32 hex characters.
        payload.putObject("requestId", UUID.randomUUID().toString().replace("-", ""));
        // This runs after deliveryBusy is set to true, so the list is drawn with the flag already
        // on.
        activity.renderDeliveryList();
        activity.apiClient.request(
                "POST",
                "/api/pos/orders/" + MainActivity.urlEncode(planJson.optString("orderId")) + "/delivery-plan",
                payload,
                activity.newRequestCallback(
                        new ResponseCallback2(activity, session, planJson, 0),
                        new ErrorCallback(activity, session, 0)
                )
        );
    }
}
