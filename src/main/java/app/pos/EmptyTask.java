/*
 * Passed where a Runnable is required but nothing should happen afterwards, as with the external
 * scanner test dialog in the peripheral settings.
 */
package app.pos;

import java.util.UUID;

// 空操作：只读取一次 PosPeripheralManager 的静态 UUID。
public final class EmptyTask implements Runnable {
    public EmptyTask() {}

    public final void run() {
        UUID unused = PosPeripheralManager.SERIAL_PORT_UUID;
    }
}
