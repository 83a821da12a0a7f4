/*
 * Handles replies to four kinds of request from the resident service, chosen by mode. Mode 0
 * decides whether a fetched order gets printed. Mode 1 follows up a request that sets
 * heartbeatSent. Mode 2 applies an order-alert poll. Any other mode settles an acknowledgement
 * send. Each branch first checks that the callback belongs to the current service session, so
 * replies from an older session do nothing. Success paths update service status and the overlay;
 * failures go to onConnectionError or to a retry or invalid outcome.
 */
package app.pos;

import android.os.SystemClock;

import com.jalvalin.pos.PosResidentService;

import common.ActionRequest;

import app.pos.data.PosHelper;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderSyncCallback3 implements JsonCallback {
    public final int mode;

    public final PosResidentService service;
    public final long generation;
    public final Object payload;

    public OrderSyncCallback3(PosResidentService service, long generation, Object payload, int mode) {
        this.mode = mode;
        this.service = service;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void onResult(JSONObject json) {
        switch (mode) {
            case 0:
                if (PosResidentService.isCurrentSession(service, generation)) {
                    ActionRequest ack = (ActionRequest) payload;
                    JSONObject order = json.optJSONObject("order");
                    // The payload pairs the analysis store (first) with the pending item this
                    // reply is for (second).
                    ProductAnalysisStore store = (ProductAnalysisStore) ack.first;
                    PendingItem pending = (PendingItem) ack.second;
                    // All checks and state changes here hold the store's lock, so they cannot
                    // interleave with other code synchronized on the store.
                    synchronized (store) {
                        // A reply for an item the store no longer matches is dropped.
                        if (store.matches(pending)) {
                            String orderId = order == null ? "" : order.optString("id");
                            String orderNo = order == null ? "" : order.optString("orderNo");
                            JSONObject channelPayment = order == null ? null : order.optJSONObject("posPayment");
                            boolean simulated = channelPayment != null && channelPayment.optBoolean("simulation");
                            // Outcome choice: a missing order, a different id or an empty order
                            // number means INVALID. Channel "pos" or a simulated payment means
                            // SKIPPED. Anything else goes to the printer. For example, an order id
                            // "A1" while the pending item expects "A2" gives INVALID.
                            if (order == null || !pending.orderId.equals(orderId) || orderNo.isEmpty()) {
                                store.finishRequest(pending, SendStatus.INVALID);
                            } else if ("pos".equals(order.optString("channel")) || simulated) {
                                store.finishRequest(pending, SendStatus.SKIPPED);
                            } else {
                                try {
                                    ProfileInstallReceiver2 printer = (ProfileInstallReceiver2) store.startDate;
                                    SendCondition success = new SendCondition(store, pending, 0);
                                    ConsumerDispatcher retry = new ConsumerDispatcher(store, pending, 1);
                                    // The printer gets a success callback (SendCondition mode 0)
                                    // and a retry callback (ConsumerDispatcher mode 1) bound to
                                    // this store and item.
                                    boolean queued = printer.printIfReady(order, success, retry);
                                    // When nothing was queued, the pending slot is cleared only if
                                    // it still holds this item, so a newer request is left in
                                    // place.
                                    if (!queued && store.pendingRequest == pending) {
                                        store.pendingRequest = null;
                                    }
                                } catch (RuntimeException e) {
                                    // Any runtime failure while handing the order to the printer
                                    // finishes the item as RETRY.
                                    store.finishRequest(pending, SendStatus.RETRY);
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            case 1:
                // This branch checks the session by hand, using the destroyed flag and sessionId
                // instead of isCurrentSession.
                if (!this.service.destroyed && this.service.sessionId == this.generation) {
                    this.service.heartbeatSent = false;
                    this.service.detailLine = "";
                    DeferredAction action = (DeferredAction) this.payload;
                    // A supplied deferred action runs in place of the overlay refresh.
                    if (action != null) {
                        action.run();
                        return;
                    } else {
                        this.service.refreshOverlay();
                        return;
                    }
                }
                return;
            case 2:
                if (PosResidentService.isCurrentSession(service, generation)) {
                    // The in-flight flag is cleared before parsing, so the parse-error path below
                    // also frees the poll slot.
                    service.pollInFlight = false;
                    try {
                        // The parse returns a pair. First is a PrinterConnection-shaped holder of
                        // a flag and two arrays; second is the new alert cursor.
                        ActionRequest sync = PosHelper.parseOrderSync(json, service.merchantId, (String) payload, service.receiptStore, service.peripheralManager.isAutoPrintEnabled());
                        // A set connected flag on the result is reported as a local save failure.
                        // The cursor and status fields then stay unchanged.
                        if (((PrinterConnection) sync.first).connected) {
                            PosResidentService.onConnectionError(service, 0, "来单保存失败，请检查本机存储");
                        } else {
                            service.alertCursor = (String) sync.second;
                            service.lastSyncTime = SystemClock.elapsedRealtime();
                            service.lastAlertSyncResponse = json;
                            service.syncRevision = service.syncRevision + 1;
                            service.status = "receiving";
                            service.statusMessage = "接单正常";
                            service.errorMessage = "";
                            ActionRequest pendingAcks = service.pendingAcks;
                            JSONArray acks = (JSONArray) ((PrinterConnection) sync.first).socket;
                            // New ack ids are merged under the pendingAcks lock. Empty ids are
                            // skipped, and the LinkedHashSet drops duplicates while keeping order.
                            synchronized (pendingAcks) {
                                for (int i = 0; i < acks.length(); i++) {
                                    String id = acks.optString(i);
                                    if (!id.isEmpty()) {
                                        ((LinkedHashSet<String>) pendingAcks.first).add(id);
                                    }
                                }
                            }
                            service.acknowledgeAlerts();
                            // The alert sound plays only when the stream array holds at least one
                            // entry.
                            if (((JSONArray) ((PrinterConnection) sync.first).stream).length() > 0) {
                                PosResidentService.playOrderAlertSound(service);
                            }
                            service.receiptStore.dispatchPending();
                            service.refreshOverlay();
                            long now = SystemClock.elapsedRealtime();
                            // Bootstrap is requested again at most once per 60000 ms (60 s) of
                            // elapsed realtime since the last context fetch.
                            if (now - service.lastContextFetchTime >= 60000) {
                                service.requestBootstrap();
                            }
                            // The next poll is scheduled here only on success; failures are left
                            // to onConnectionError.
                            service.scheduleNextPoll(service.loadAlertInterval());
                        }
                    } catch (RuntimeException e) {
                        // A malformed reply clears the cursor, so the next sync runs without one.
                        service.alertCursor = "";
                        PosResidentService.onConnectionError(service, 0, "来单同步数据异常，正在重连");
                    }
                    return;
                }
                return;
            default:
                // The overlay hint is cleared only when acknowledge reports that the sent batch
                // was settled.
                if (PosResidentService.isCurrentSession(service, generation) && service.pendingAcks.acknowledge((SortedItems) payload, true)) {
                    service.hintLine = "";
                    service.refreshOverlay();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onError(String message, int statusCode) {
        switch (mode) {
            case 0:
                if (PosResidentService.isCurrentSession(service, generation)) {
                    // Codes 401, 402 and 403 are treated as connection errors, and the item is
                    // left unfinished.
                    if (statusCode == 401 || statusCode == 403 || statusCode == 402) {
                        PosResidentService.onConnectionError(service, statusCode, message);
                        return;
                    }
                    ActionRequest ack = (ActionRequest) payload;
                    // For example, 400 or 404 finish the item as INVALID, while 500 or a status of
                    // 0 finish it as RETRY.
                    SendStatus outcome = statusCode == 400 || statusCode == 403 || statusCode == 404 ? SendStatus.INVALID : SendStatus.RETRY;
                    ((ProductAnalysisStore) ack.first).finishRequest((PendingItem) ack.second, outcome);
                    return;
                }
                return;
            case 1:
                if (!this.service.destroyed && this.service.sessionId == this.generation) {
                    this.service.heartbeatSent = false;
                    // A 404 gets a fixed message; any other error message is shown after a prefix.
                    this.service.detailLine = statusCode == 404 ? "配套服务未支持设备监控，请更新后台；来单继续同步" : "后台监控未同步：" + message;
                    DeferredAction action = (DeferredAction) this.payload;
                    if (action != null) {
                        action.run();
                        return;
                    } else if (statusCode == 403) {
                        PosResidentService.onConnectionError(this.service, statusCode, message);
                        return;
                    } else {
                        this.service.refreshOverlay();
                        return;
                    }
                }
                return;
            case 2:
                if (PosResidentService.isCurrentSession(service, generation)) {
                    service.pollInFlight = false;
                    PosResidentService.onConnectionError(service, statusCode, message);
                    return;
                }
                return;
            default:
                // On failure the batch is reported with false, and the hint says the receipt is
                // being retried. Codes 401, 402 and 403 escalate; others only refresh the overlay.
                if (PosResidentService.isCurrentSession(service, generation) && service.pendingAcks.acknowledge((SortedItems) payload, false)) {
                    service.hintLine = "来单已保存，回执正在重试";
                    if (statusCode == 401 || statusCode == 403 || statusCode == 402) {
                        PosResidentService.onConnectionError(service, statusCode, message);
                        return;
                    } else {
                        service.refreshOverlay();
                        return;
                    }
                }
                return;
        }
    }
}
