/*
 * Holds a Bluetooth printer link: its socket, its output stream and a mutable connected flag. The
 * no-argument constructor fills socket and stream with empty JSONArrays and leaves connected
 * false.
 */
package app.pos;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;

import org.json.JSONArray;

public final class PrinterConnection {
	public final Object socket; public final Object stream; public boolean connected;

	public PrinterConnection() {
		this.socket = new JSONArray();
		this.stream = new JSONArray();
	}

	public PrinterConnection(BluetoothSocket socket, OutputStream stream, boolean connected) {
		this.socket = socket;
		this.stream = stream;
		this.connected = connected;
	}
}
