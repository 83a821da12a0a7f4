package app.pos;

import android.os.SystemClock;

import com.jalvalin.pos.PosResidentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the resident service's context fetch (resident-context, or the compact bootstrap when
 * the server lacks it). It gives the merchant id that alert syncs must carry and the store
 * settings used for auto print. Replies of an older session are dropped.
 */
public final class MerchantInfoCallback implements JsonCallback {
    public final PosResidentService service;
    public final long requestSession;

    public MerchantInfoCallback(PosResidentService service, long requestSession) {
        this.service = service;
        this.requestSession = requestSession;
    }

    @Override
    public final void onResult(JSONObject json) {
        PosResidentService service = this.service;
        if (!PosResidentService.isCurrentSession(service, requestSession)) return;
        JSONObject merchant = json.optJSONObject("merchant");
        String merchantId = json.optString("merchantId", merchant == null ? "" : merchant.optString("id"));
        if (merchantId.isEmpty()) {
            service.bootstrapRequested = false;
            PosResidentService.onConnectionError(service, 0, "门店标识缺失，正在重连");
            return;
        }
        service.merchantId = merchantId;
        // The incoming-receipt queue opens for this merchant and device (the binding's key, as
        // openChannel and ResidentMode use), with what was saved under that key or empty.
        ProductAnalysisStore store = service.receiptStore;
        String storeKey = service.merchantBinding.optString("merchantCode") + ":" + service.merchantBinding.optString("deviceId");
        synchronized (store) {
            if (!storeKey.equals(store.rangeKey)) {
                try {
                    store.items = new JSONObject(((EncryptedPrefs) store.cache).prefs.getString(storeKey, "{}"));
                    store.rangeKey = storeKey;
                } catch (JSONException unreadable) {
                    // Left closed: the alert sync then reports the local storage fault.
                }
            }
        }
        service.sessionData = json;
        service.lastContextFetchTime = SystemClock.elapsedRealtime();
        service.refreshOverlay();
        // The alert poll that asked for this context waits for it: poll now.
        service.scheduleNextPoll(0);
    }

    @Override
    public final void onError(String message, int code) {
        PosResidentService service = this.service;
        if (!PosResidentService.isCurrentSession(service, requestSession)) return;
        // The request may be made again after a failure.
        service.bootstrapRequested = false;
        if (code == 404 && !service.compactCatalog) {
            service.compactCatalog = true;
            service.requestBootstrap();
            return;
        }
        PosResidentService.onConnectionError(service, code, message);
    }
}
