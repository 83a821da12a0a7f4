/*
 * Closes a Bluetooth socket with closeQuietly; every kind value does the same. RfcommReaderTask
 * posts one with a delay to close a connection attempt that is still pending.
 */
package app.pos;

import android.bluetooth.BluetoothSocket;

// 关闭蓝牙 socket，也用作连接超时保护
public final class SocketCloser implements Runnable {

    public final int kind;
    public final BluetoothSocket socket;

    public SocketCloser(int kind, BluetoothSocket socket) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            PosPeripheralManager.closeQuietly(socket);
            return;
        case 1:
            PosPeripheralManager.closeQuietly(socket);
            return;
        default:
            PosPeripheralManager.closeQuietly(socket);
            return;
        }
    }
}
