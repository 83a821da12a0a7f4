/*
 * Requests one order from the server through the resident service's API client. When that service
 * is missing or not connected, the owner task's pending item is finished with RETRY instead.
 * Otherwise the service, its current session id and the owner task go to an OrderSyncCallback3
 * that receives the reply.
 */
package app.pos;

import com.jalvalin.pos.PosResidentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class OrderApi {
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static void fetchOrder(String orderId, common.ActionRequest ownerTask) {
        PosResidentService residentService = PosResidentService.instance;
        if (residentService == null || !residentService.connected) {
            ((ProductAnalysisStore) ownerTask.first).finishRequest(
                    (PendingItem) ownerTask.second,
                    SendStatus.RETRY
            );
            return;
        }
        final long sessionId = residentService.sessionId;
        String encodedId;
        // The id is URL-encoded so it stays one path segment, for example "A/1" becomes "A%2F1";
        // UTF-8 is always supported, so the catch is not expected to run.
        try {
            encodedId = URLEncoder.encode(orderId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        residentService.apiClient.get(
                "/api/pos/orders/" + encodedId,
                new OrderSyncCallback3(residentService, sessionId, ownerTask, 0)
        );
    }

}
