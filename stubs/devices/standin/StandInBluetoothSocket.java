package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in (test host only): the far end of one RFCOMM connection to a stand-in Bluetooth printer or scan box,
 * as a Robolectric shadow of BluetoothSocket. Every byte the app writes is recorded (no pipe, no reader thread);
 * the app reads the bytes the stand-in device feeds; close() ends a blocked read with an IOException, as on a
 * tablet. A socket to an address with no stand-in device fails to connect. Register it together with
 * StandInBluetoothDevice.
 */
@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {
    static final int HANG_UP = -1;
    static final int CLOSED = -2;

    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    final LinkedBlockingQueue<Integer> incoming = new LinkedBlockingQueue<>();
    volatile boolean reachable;
    volatile boolean closed;
    boolean ended;

    final OutputStream output = new OutputStream() {
        @Override public void write(int value) throws IOException {
            write(new byte[]{(byte) value}, 0, 1);
        }

        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            if (!isConnected()) throw new IOException("socket closed");
            synchronized (written) {
                written.write(buffer, offset, length);
            }
        }
    };

    final InputStream input = new InputStream() {
        @Override public synchronized int read() throws IOException {
            if (ended) return -1;
            int value;
            try {
                value = incoming.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (value == CLOSED) throw new IOException("bt socket closed, read return: -1");
            if (value == HANG_UP) ended = true;
            return value;
        }

        @Override public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            int value = read();
            if (value < 0) return -1;
            buffer[offset] = (byte) value;
            int count = 1;
            Integer next;
            while (count < length && (next = incoming.peek()) != null && next >= 0) {
                buffer[offset + count++] = (byte) (int) incoming.poll();
            }
            return count;
        }

        @Override public int available() {
            return incoming.size();
        }
    };

    final byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!reachable) {
            close();
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return output;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        closed = true;
        incoming.add(CLOSED);
    }
}
