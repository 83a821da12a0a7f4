/*
 * When a network becomes available, the service's main handler runs DispatchRunnable mode 5. That
 * schedules an immediate poll if the service is connected and idle.
 */
package app.pos;

import android.net.ConnectivityManager;
import android.net.Network;

import com.jalvalin.pos.PosResidentService;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final PosResidentService service;

    public NetworkAvailableCallback(PosResidentService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        // Posting moves the work from the connectivity callback thread to the service's handler.
        service.mainHandler.post(new DispatchRunnable(5, this));
    }
}
