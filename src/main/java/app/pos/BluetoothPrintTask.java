/*
 * Runs one Bluetooth print job and reports its outcome through the owner's main-thread Handler. It
 * connects through the PosPeripheralManager and wraps the stream in a GuardedOutputStream. It arms
 * a 180-second socket-close fallback, then prints either as native text or as a rendered bitmap,
 * with a test-receipt variant of each. Every exit removes the fallback, logs timing, and posts a
 * result to the callback if there is one. It then either disconnects and clears the owner's
 * printing flag, or starts a cooldown and keeps the connection.
 */
package app.pos;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import app.pos.data.PosHelper;
import common.ActionRequest;

public final class BluetoothPrintTask implements Runnable {
    public final PosPeripheralManager owner;

    public final boolean nativeMode;

    public final String deviceAddress;

    public final BooleanSupplier ticket;

    public final boolean testReceipt;

    public final int paperWidth;

    public final int speedMode;

    public final boolean advanceFeed;

    public final JSONObject order;

    public final JSONObject settings;

    public final boolean columns;

    public final MultiConsumer callback;

    public final long startTime;

    public BluetoothPrintTask(PosPeripheralManager owner, boolean nativeMode, String deviceAddress, BooleanSupplier ticket, boolean testReceipt, int paperWidth, int speedMode, boolean advanceFeed, JSONObject order, JSONObject settings, boolean columns, MultiConsumer callback, long startTime) {
        this.owner = owner;
        this.nativeMode = nativeMode;
        this.deviceAddress = deviceAddress;
        this.ticket = ticket;
        this.testReceipt = testReceipt;
        this.paperWidth = paperWidth;
        this.speedMode = speedMode;
        this.advanceFeed = advanceFeed;
        this.order = order;
        this.settings = settings;
        this.columns = columns;
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        String deviceAddress = this.deviceAddress;
        int paperWidth = this.paperWidth;
        int speedMode = this.speedMode;
        boolean advanceFeed = this.advanceFeed;
        boolean columns = this.columns;
        MultiConsumer callback = this.callback;
        long jStartTime = this.startTime;
        // Callback outcomes: SENT once a print result exists, UNCERTAIN if bytes had started going
        // out, INVALID for a template error, RETRY for anything else.
        SendStatus defaultStatus = SendStatus.INVALID;
        SendStatus sendStatus = SendStatus.RETRY;
        SendStatus uncertainStatus = SendStatus.UNCERTAIN;
        final PosPeripheralManager owner = this.owner;
        final AtomicBoolean printing = owner.printing;
        final CooldownState connectionState = owner.connectionState;
        final SendStatus sendStatus2 = SendStatus.SENT;
        final Handler mainHandler = owner.mainHandler;
        // Monotonic start time that the timing log measures the connect time against.
        long monoStartMs = SystemClock.elapsedRealtime();
        ActionRequest ticketSnapshot = new ActionRequest(9);
        ticketSnapshot.third = "";
        boolean nativeMode = this.nativeMode;
        // The snapshot records the render mode and is filled by the native receipt path; the
        // timing log receives it on every exit.
        ticketSnapshot.second = nativeMode ? "native" : "image";
        // Keep-connection window; zeroed below unless a result exists and advanceFeed is on, which
        // decides between cooldown and disconnect.
        long monoReleaseMs = 1500L;
        PrintResult printResult = null;
        boolean reused = false;
        SocketCloser closeSocket = null;
        GuardedOutputStream guardedOutputStream = null;
        boolean connected = false;
        long connectMs = monoStartMs;
        // set before reporting a template error, so a failing report still counts as invalid
        boolean invalidTemplate = false;
        // 0 = printed, 1 = SecurityException, 2 = TemplateException, 3 = other Exception
        int failure = 0;
        // The inner try turns expected exceptions into a failure code. The outer catch handles
        // anything else, such as a throw from inside a handler: it runs the same cleanup and then
        // rethrows.
        try {
            try {
                final PrinterConnection pc = owner.connect(deviceAddress);
                BluetoothSocket socket = (BluetoothSocket) pc.socket;
                // Whether the owner handed back an existing connection; it is only passed to the
                // timing log.
                reused = pc.connected;
                closeSocket = new SocketCloser(0, socket);
                connected = true;
                // If connect throws, connectMs stays equal to monoStartMs and connected stays
                // false.
                connectMs = SystemClock.elapsedRealtime();
                OutputStream rawOutputStream = (OutputStream) pc.stream;
                BooleanSupplier ticket = this.ticket;
                // A SendCondition is built only when a ticket supplier was passed; otherwise the
                // guard gets null.
                SendCondition sendCondition = ticket == null ? null : new SendCondition(owner, ticket, 1);
                guardedOutputStream = new GuardedOutputStream(rawOutputStream, sendCondition);
                // Delayed close of this socket after 180000 ms (three minutes) in case the job
                // hangs; every exit path removes it.
                mainHandler.postDelayed(closeSocket, 180000L);
                mainHandler.post(new PrinterTask(owner, 8));

                JSONObject order = this.order;
                JSONObject settings = this.settings;
                // Native mode sends either the text test ticket or the order receipt, which may
                // fall back and writes into ticketSnapshot. Image mode builds a layout from the
                // parsed template and its amount label, then renders and sends it; its test path
                // uses printTestReceipt.
                if (nativeMode) {
                    printResult = this.testReceipt
                            ? PosHelper.printTextTestTicket(guardedOutputStream, paperWidth, speedMode, advanceFeed)
                            : PosHelper.printReceiptWithFallback(guardedOutputStream, order, settings, paperWidth, columns, speedMode, advanceFeed, ticketSnapshot);
                } else if (!this.testReceipt) {
                    ReceiptLabels receiptLabels = PosHelper.parseReceiptTemplate(settings);
                    final String amount = receiptLabels.label("amount");
                    ReceiptLayout receiptLayout = new ReceiptLayout(amount, paperWidth);
                    PosHelper.printOrderReceipt(receiptLayout, order, settings, receiptLabels);
                    printResult = PosHelper.renderAndSendBitmap(guardedOutputStream, receiptLayout, paperWidth, columns, speedMode, new OrderApi(), advanceFeed);
                } else {
                    printResult = PosHelper.printTestReceipt(guardedOutputStream, paperWidth, columns, speedMode, advanceFeed);
                }
                // An empty fallback reason gives the default prompt to check that paper came out;
                // otherwise the reason is shown with a short prompt to check paper output.
                final String warning = printResult.fallbackReason;
                String message = warning.isEmpty() ? "小票数据已发送，请确认打印机出纸" : warning.concat("，请确认出纸");
                mainHandler.post(new PosTaskRunnable(owner, message, 4));
            } catch (SecurityException se) {
                mainHandler.post(new PrinterTask(owner, 9));
                failure = 1;
            } catch (TemplateException te) {
                invalidTemplate = true;
                mainHandler.post(new PrinterTask(owner, 10));
                failure = 2;
            } catch (Exception ex) {
                // With a callback and no bytes written yet, the job is reported as retryable. Once
                // writing has begun, or with no callback, the other notice is posted.
                if (callback != null && !(guardedOutputStream != null && guardedOutputStream.started)) {
                    mainHandler.post(new PrinterTask(owner, 11));
                } else {
                    mainHandler.post(new PrinterTask(owner, 7));
                }
                failure = 3;
            }
        } catch (Throwable error) {
            if (closeSocket != null) {
                mainHandler.removeCallbacks(closeSocket);
            }
            // The connection is kept only when a result exists and advanceFeed is on. For example,
            // a throw before printing leaves printResult null, so this is 0 and the job
            // disconnects.
            if (printResult == null || !advanceFeed) {
                monoReleaseMs = 0L;
            }
            owner.logPrintTiming(paperWidth, columns, nativeMode, speedMode, jStartTime, monoStartMs, connectMs, connected, reused, monoReleaseMs, printResult, ticketSnapshot);
            if (callback != null) {
                SendStatus status4;
                if (printResult != null) {
                    status4 = sendStatus2;
                } else if (guardedOutputStream != null && guardedOutputStream.started) {
                    status4 = uncertainStatus;
                } else if (invalidTemplate) {
                    status4 = defaultStatus;
                } else {
                    status4 = sendStatus;
                }
                mainHandler.post(new PosTaskRunnable(callback, status4, 3));
            }
            // A zero window means full release; otherwise the connection enters cooldown, is
            // reconnected, and gets an idle close scheduled.
            if (monoReleaseMs <= 0L) {
                owner.disconnect();
                printing.set(false);
            } else {
                connectionState.startCooldown(SystemClock.elapsedRealtime());
                owner.reconnectPrinter();
                owner.scheduleIdleClose();
            }
            throw error;
        }

        // On this path connect succeeded, so closeSocket is set and connected is passed as true.
        if (failure == 0) {
            mainHandler.removeCallbacks(closeSocket);
            // Even after a successful print, advanceFeed off forces a disconnect.
            if (!advanceFeed) {
                monoReleaseMs = 0L;
            }
            owner.logPrintTiming(paperWidth, columns, nativeMode, speedMode, jStartTime, monoStartMs, connectMs, true, reused, monoReleaseMs, printResult, ticketSnapshot);
            if (callback != null) {
                mainHandler.post(new DispatchRunnable(4, callback));
            }
        } else {
            if (closeSocket != null) {
                mainHandler.removeCallbacks(closeSocket);
            }
            // printResult can be set here if an exception hit after printing, for example while
            // building or posting the message; the callback then still gets SENT.
            if (printResult == null || !advanceFeed) {
                monoReleaseMs = 0L;
            }
            owner.logPrintTiming(paperWidth, columns, nativeMode, speedMode, jStartTime, monoStartMs, connectMs, connected, reused, monoReleaseMs, printResult, ticketSnapshot);
            if (callback != null) {
                SendStatus status2;
                if (printResult != null) {
                    status2 = sendStatus2;
                } else if (guardedOutputStream != null && guardedOutputStream.started) {
                    status2 = uncertainStatus;
                } else if (failure == 2) {
                    status2 = defaultStatus;
                } else {
                    status2 = sendStatus;
                }
                mainHandler.post(new PosTaskRunnable(callback, status2, 3));
            }
        }
        if (monoReleaseMs > 0L) {
            // monoStartMs is reused for the current time, since the timing log has already
            // consumed the start value.
            monoStartMs = SystemClock.elapsedRealtime();
            connectionState.startCooldown(monoStartMs);
            owner.reconnectPrinter();
            owner.scheduleIdleClose();
            return;
        }
        owner.disconnect();
        printing.set(false);
    }
}
