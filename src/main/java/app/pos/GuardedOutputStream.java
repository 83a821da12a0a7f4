/*
 * Passes bytes through to a delegate stream, but before the first non-empty write it asks validity
 * whether sending may begin and throws IOException if not. After one write has gone through no
 * further check is made, so this guard never stops a stream midway. flush always reaches the
 * delegate.
 */
package app.pos;

import java.io.IOException;
import java.io.OutputStream;

public final class GuardedOutputStream extends OutputStream {
    public final OutputStream delegate;
    public final SendCondition validity;
    public boolean started;

    public GuardedOutputStream(OutputStream delegate, SendCondition validity) {
        this.delegate = delegate; this.validity = validity;
    }

    @Override public final void write(int value) throws IOException {
        if (!started && validity != null && !validity.getAsBoolean())
            throw new IOException("新订单打印任务已失效或无法保存发送状态");
        started = true; delegate.write(value);
    }

    @Override public final void write(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return;
        if (!started && validity != null && !validity.getAsBoolean())
            throw new IOException("新订单打印任务已失效或无法保存发送状态");
        started = true; delegate.write(buffer, offset, length);
    }

    @Override public final void flush() throws IOException { delegate.flush(); }
}
