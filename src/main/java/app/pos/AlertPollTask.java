/*
 * Runnable with a mode: mode 0 runs one alert poll for the resident service, and any other mode
 * refreshes its overlay. A poll needs a connected service with no poll in flight. Without session
 * data it asks for a bootstrap. Otherwise it marks the poll in flight and issues a GET on the
 * alert endpoint with the stored cursor, handing the session id and cursor to an
 * OrderSyncCallback3.
 */
package app.pos;

import com.jalvalin.pos.PosResidentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AlertPollTask implements Runnable {
    public final int mode;
    public final PosResidentService service;

    public AlertPollTask(PosResidentService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    PosResidentService service = this.service;
                    // ready is set before the request goes out, so a second run cannot
                    // start an overlapping poll.
                    if (service.connected && !service.pollInFlight) {
                        // Without session data no alert can be fetched, so a bootstrap is
                        // requested instead and pollInFlight stays false.
                        if (service.sessionData == null) {
                            service.requestBootstrap();
                        } else {
                            service.pollInFlight = true;
                            // The session id and cursor are captured now and passed to the
                            // callback, so it gets the values this request was built from even if
                            // the service fields change meanwhile.
                            long generation = service.sessionId;
                            String cursor = service.alertCursor;
                            // Drops any queued run of the service's poll task from the main
                            // handler, so a scheduled poll does not fire while this one is
                            // outstanding.
                            service.mainHandler.removeCallbacks(service.pollTask);
                            ApiClient apiClient = service.apiClient;
                            StringBuilder builder = new StringBuilder("/api/pos/alerts?cursor=");
                            String encodedCursor;
                            try {
                                // Every Java platform must support UTF-8, so this catch is not
                                // expected to run.
                                encodedCursor = URLEncoder.encode(cursor, "UTF-8");
                            } catch (UnsupportedEncodingException exception) {
                                throw new IllegalStateException(exception);
                            }
                            apiClient.get(builder.append(encodedCursor).toString(),
                                    new OrderSyncCallback3(service, generation, cursor, 2));
                        }
                    }
                    return;
                }
            default:
                this.service.refreshOverlay();
                return;
        }
    }
}
