/*
 * Runnable that runs one deferred action chosen by kind: kind 0 prints a receipt straight away,
 * and kind 1 prints only if a printer is still stored in prefs. Any other kind, which the
 * AppUpdater constructor sets to 2, stores a downloaded update file and its metadata, then either
 * installs it or lets the updater decide on a dialog. target, payload, extra and flag hold the
 * receiver and arguments captured at construction.
 */
package app.pos;

import java.io.File;

import org.json.JSONObject;

public final class DeferredAction2 implements Runnable {
	public final Object target;
	public final JSONObject payload;
	public final Object extra;
	public final boolean flag;
	public final int kind;

	public DeferredAction2(AppUpdater manager, File extra, JSONObject payload, boolean flag) {
		this.kind = 2;
		this.target = manager;
		this.extra = extra;
		this.payload = payload;
		this.flag = flag;
	}

	public DeferredAction2(PosPeripheralManager manager, JSONObject payload, JSONObject extra, boolean flag, int kind) {
		this.kind = kind;
		this.target = manager;
		this.payload = payload;
		this.extra = extra;
		this.flag = flag;
	}

	public final void run() {
		boolean flag = this.flag;
		switch (kind) {
			case 0:
				JSONObject data = this.payload;
				JSONObject printer = (JSONObject) this.extra;
				PosPeripheralManager manager = (PosPeripheralManager) target;
				manager.printReceipt(data, printer, flag);
				return;
			case 1:
				PosPeripheralManager manager2 = (PosPeripheralManager) target;
				JSONObject data1 = (JSONObject) payload;
				JSONObject printer1 = (JSONObject) this.extra;
				String store = manager2.prefs.getString("printer", "");
				// An empty stored printer value stops the print and asks the user to select a
				// printer again.
				if (store.isEmpty()) {
					manager2.toast("打印机选择已清除，请重新选择");
				} else {
					manager2.startPrint(data1, printer1, flag, store, null, null);
				}
				return;
			default:
				AppUpdater updater = (AppUpdater) target;
				File file = (File) this.extra;
				JSONObject metadata = (JSONObject) payload;
				// checking is cleared before the paused test, so it is reset whether or not the
				// result is kept.
				updater.checking = false;
				if (updater.paused) {
					return;
				}
				// All four fields are set before notifyStateChanged, so listeners see the new
				// file, info, status and progress together.
				updater.apkFile = file;
				updater.updateInfo = metadata;
				updater.status = 6;
				updater.progress = 100;
				updater.notifyStateChanged();
				// Direct install needs the caller's flag, updateReady and a still-unpaused
				// updater, with paused read again after the notify; otherwise maybeShowDialog
				// runs.
				boolean ready = updater.updateReady;
				boolean paused = updater.paused;
				if (flag && ready && !paused) {
					updater.installUpdate();
					return;
				} else {
					updater.maybeShowDialog();
					return;
				}
		}
	}
}
