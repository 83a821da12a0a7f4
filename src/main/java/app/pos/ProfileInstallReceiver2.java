package app.pos;

import com.jalvalin.pos.PosResidentService;

import org.json.JSONObject;

/**
 * Auto-print gate of the incoming-receipt store: prints an incoming order on the default printer
 * with the receipt settings the resident service learned from the server.
 */
public final class ProfileInstallReceiver2 {
    public final int kind;

    public ProfileInstallReceiver2(int kind) {
        this.kind = kind;
    }

    /**
     * Queues the order for printing. claim moves the job to "sending" before the first byte goes
     * out; onResult gets the outcome. Returns false, with nothing queued, when the service is gone,
     * auto print is off, no printer is chosen or another print is still running.
     */
    public final boolean printIfReady(JSONObject order, SendCondition claim, ConsumerDispatcher onResult) {
        PosResidentService service = PosResidentService.instance;
        if (service == null) return false;
        PosPeripheralManager manager = service.peripheralManager;
        if (!manager.canAutoPrint()) return false;
        return manager.startPrint(order, service.sessionData, false, manager.prefs.getString("printer", ""), claim, new MultiConsumer(2, onResult));
    }
}
