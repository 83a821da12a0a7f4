package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in (test host only): a Robolectric shadow of BluetoothDevice that hands out a fresh RFCOMM socket
 * (StandInBluetoothSocket) on every createRfcommSocketToServiceRecord call, wired to the stand-in printer or
 * scan box installed at the device's MAC (BluetoothStandIns). The stock shadow returns one static socket for
 * every device and call.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The stock call only checks BLUETOOTH_CONNECT (setShouldThrowSecurityExceptions); its shared socket is unused.
        super.createRfcommSocketToServiceRecord(uuid);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        BluetoothStandIns.opened(device.getAddress(), uuid, (StandInBluetoothSocket) Shadow.extract(socket));
        return socket;
    }
}
