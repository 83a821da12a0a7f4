/*
 * Connects to the saved Bluetooth scanner and turns its byte stream into scan codes. The host must
 * first adopt the socket for this session. The socket then connects under a 12-second close timer,
 * and each byte is fed to a decoder until the stream ends or the session changes. Each completed
 * code is posted to the main thread as a DispatchTask2, and ScannerStatusTask codes 0 to 3 report
 * connected, ended, permission denied and other failure. The finally block resets the decoder,
 * removes the timer, closes the socket and releases host.scanSocket if it still refers to this
 * socket.
 */
package app.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.scan.ExecutorGate;

import java.io.InputStream;

// 通过 RFCOMM 连接扫码盒子并逐字节读取扫码结果
public final class RfcommReaderTask implements Runnable {
    public final PosPeripheralManager host;
    public final String address;
    public final int sessionId;
    public final MultiConsumer statusSink;
    public final ScanResultConsumer listener;

    public RfcommReaderTask(PosPeripheralManager host, String address, int sessionId, MultiConsumer statusSink, ScanResultConsumer listener) {
        this.host = host;
        this.address = address;
        this.sessionId = sessionId;
        this.statusSink = statusSink;
        this.listener = listener;
    }

    @Override
    public final void run() {
        PosPeripheralManager host = this.host;
        String address = this.address;
        int sessionId = this.sessionId;
        MultiConsumer statusSink = this.statusSink;
        ScanResultConsumer listener = this.listener;
        ExecutorGate decoder = new ExecutorGate();
        BluetoothSocket socket = null;
        SocketCloser disconnectTask = null;
        try {
            try {
                BluetoothAdapter adapter = host.getBluetoothAdapter();
                // The socket is created for the RFCOMM service record named by SERIAL_PORT_UUID on
                // the saved address.
                socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(PosPeripheralManager.SERIAL_PORT_UUID);
                // If the socket is not adopted for this sessionId, it is closed with no status
                // posted.
                if (!host.adoptSocket(sessionId, socket)) {
                    PosPeripheralManager.closeQuietly(socket);
                } else {
                    // 连接 12 秒仍未完成时关闭 socket
                    SocketCloser closer = new SocketCloser(2, socket);
                    disconnectTask = closer;
                    // If the timer fires, closing the socket makes the blocking connect throw,
                    // which lands in the generic catch and posts status 3.
                    host.mainHandler.postDelayed(closer, 12000L);
                    socket.connect();
                    // The timer is removed right after connecting so it cannot close a working
                    // connection.
                    host.mainHandler.removeCallbacks(disconnectTask);
                    host.mainHandler.post(new ScannerStatusTask(host, sessionId, statusSink, 0));
                    InputStream in = socket.getInputStream();
                    // read blocks, so a session change is noticed only after the next byte arrives
                    // or the socket is closed.
                    while (sessionId == host.sessionId) {
                        int v = in.read();
                        if (v == -1) {
                            break;
                        }
                        // feed returns null until a complete code has been assembled.
                        String code = decoder.feed(v);
                        if (code != null) {
                            host.mainHandler.post(new DispatchTask2(host, sessionId, listener, code, 2));
                        }
                    }
                    // Status 1 is posted both when the stream ends and when the session changes.
                    host.mainHandler.post(new ScannerStatusTask(host, sessionId, statusSink, 1));
                }
            } catch (SecurityException e1) {
                host.mainHandler.post(new ScannerStatusTask(host, sessionId, statusSink, 2));
            } catch (Exception e2) {
                host.mainHandler.post(new ScannerStatusTask(host, sessionId, statusSink, 3));
            }
        } finally {
            decoder.reset();
            if (disconnectTask != null) {
                host.mainHandler.removeCallbacks(disconnectTask);
            }
            PosPeripheralManager.closeQuietly(socket);
            // The host's field is cleared only if it still refers to this socket, which keeps a
            // newer session's socket.
            if (host.scanSocket == socket) host.scanSocket = null;
        }
    }
}
