/*
 * Carries out one of eleven small deferred jobs, chosen by mode, on an untyped payload that each
 * branch casts to the type it needs. The jobs are: dismissing a dialog, evicting a cached request,
 * refreshing shelves after typing, opening a production-date picker for a stock item, reporting a
 * sent status, starting a poll, refreshing views, scrolling to a selected section, resetting a
 * disk image cache, resuming a barcode view, and restarting autofocus. Callers must pair mode and
 * payload type, or the cast fails at run time.
 */
package app.pos;

import android.view.View;

import com.jalvalin.pos.MainActivity;

import app.cache.ActionRequest;

import com.journeyapps.barcodescanner.camera.AutoFocusManager;

import app.profile.MultiTypeCallback;

import java.time.LocalDate;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public DispatchRunnable(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    /**
     * This constructor always selects mode 8, the disk-cache reset, with the ImageLoader as
     * payload.
     */
    public DispatchRunnable(ImageLoader owner, long generation) {
        this.mode = 8;
        this.payload = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((android.app.Dialog) payload).dismiss();
                return;
            case 1:
                ((ActionRequest) payload).evict();
                return;
            case 2: {
                MainActivity activity = ((InputTextWatcher) payload).activity;
                // The activity's reference to this pending task is cleared before the refresh, so
                // the activity no longer sees the task as outstanding.
                activity.dispatchTask = null;
                activity.refreshShelves(true);
                return;
            }
            case 3: {
                ProductRow2 callback = (ProductRow2) payload;
                final MainActivity activity = callback.activity;
                // The keyboard is hidden before any early return, so it closes even when no picker
                // opens.
                activity.hideKeyboard();
                final ProductRow item = callback.boundItem;
                if (item == null) {
                    return;
                }
                final String skuId = item.skuId;
                final StockEntryState entry = activity.inventorySync.lookup(skuId);
                // A quantity still waiting to sync blocks the picker, and the toast asks the user
                // to finish that sync first.
                if (entry != null && entry.actionable) {
                    activity.showToast("请先完成当前数量同步，再选择下次新增数量的生产日期。");
                    return;
                }
                // The picker starts on the business date unless this SKU has a saved draft date.
                LocalDate current = activity.getBusinessDate();
                java.util.HashMap<String, String> filters = activity.stockDrafts;
                // A draft that is not in ISO yyyy-MM-dd form throws during parsing and is ignored,
                // so the business date stays.
                try {
                    if (filters.containsKey(skuId)) {
                        current = LocalDate.parse(filters.get(skuId));
                    }
                } catch (RuntimeException ignored) {
                }
                // The month is passed minus one because DatePickerDialog counts months from 0
                // while LocalDate counts from 1.
                android.app.DatePickerDialog picker = new android.app.DatePickerDialog(
                        activity,
                        new DatePickedListener(activity, skuId),
                        current.getYear(),
                        current.getMonthValue() - 1,
                        current.getDayOfMonth()
                );
                picker.setTitle("下一次新增数量的生产日期");
                // The latest pickable moment is the start of the day after the business date, in
                // the Shanghai zone, minus 1 ms. That makes the business date the last selectable
                // day.
                picker.getDatePicker().setMaxDate(activity.getBusinessDate().plusDays(1).atStartOfDay(OrderReportCache.SHANGHAI_ZONE).toInstant().toEpochMilli() - 1);
                // The neutral "today" button is handled by DialogClickListener3 mode 1 for this
                // SKU.
                picker.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "按今天", new DialogClickListener3(activity, skuId, 1));
                picker.show();
                if (picker.getWindow() != null) {
                    // The window is only reliable after show(), so fonts are registered on its
                    // decor view afterwards.
                    FontManager.register(picker.getWindow().getDecorView());
                }
                return;
            }
            case 4:
                ((MultiConsumer) payload).accept(SendStatus.SENT);
                return;
            case 5: {
                NetworkAvailableCallback callback = (NetworkAvailableCallback) payload;
                // An immediate poll is scheduled only when the service is connected and no poll is
                // in flight, so polls never overlap from here.
                if (callback.service.connected && !callback.service.pollInFlight) {
                    callback.service.scheduleNextPoll(0);
                }
                return;
            }
            case 6:
                ((ResidentStatusView) payload).refreshStatus();
                return;
            case 7: {
                SettingsLayout view = (SettingsLayout) payload;
                // Scrolls the first selected section button fully into view, then stops; if none
                // is selected, nothing happens.
                for (int i = 0; i < view.sectionList.getChildCount(); i++) {
                    View button = view.sectionList.getChildAt(i);
                    if (button.isSelected()) {
                        button.requestRectangleOnScreen(new android.graphics.Rect(0, 0, button.getWidth(), button.getHeight()), true);
                        return;
                    }
                }
                return;
            }
            case 8: {
                ImageLoader owner = (ImageLoader) payload;
                DiskImageCache cache = owner.diskCache;
                long cutoff = -1;
                // The reset happens under the cache lock: files are deleted, the size is zeroed
                // and retries drop by one without going below 0. For example, retries 2 becomes 1
                // and stopped stays true, so there is no follow-up. Retries 1 becomes 0, stopped
                // turns false and lastTrim becomes the cutoff.
                synchronized (cache) {
                    DiskImageCache.deleteRecursive(cache.root);
                    cache.currentSize = 0;
                    cache.retries = Math.max(0, cache.retries - 1);
                    cache.stopped = cache.retries > 0;
                    if (!cache.stopped) {
                        cutoff = cache.lastTrim;
                    }
                }
                // The follow-up is posted to the main thread after the lock is released, and only
                // when a cutoff was taken.
                if (cutoff >= 0) {
                    owner.mainHandler.post(new DeferredAction(owner, cutoff, 2));
                }
                return;
            }
            case 9:
                // The payload's target is a BarcodeView from the barcode scanner library, and
                // resume() restarts its camera preview.
                com.journeyapps.barcodescanner.BarcodeView scanner = (com.journeyapps.barcodescanner.BarcodeView) ((MultiTypeCallback) payload).target;
                scanner.resume();
                return;
            default: {
                AutoFocusManager csr = (AutoFocusManager) payload;
                // The focus manager is stopped before it restarts.
                csr.stop();
                csr.start();
                return;
            }
        }
    }
}
