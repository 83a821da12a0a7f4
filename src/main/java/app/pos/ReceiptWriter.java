/*
 * Receipt drawing steps, each placing its content below the previous call's; ReceiptLayout
 * implements them.
 */
package app.pos;

public interface ReceiptWriter {
    void addLine(String left, String right, float textSizeMm, boolean bold);
    void addColumns(String name, String quantity, String amount, boolean bold);
    void addRow(String left, String right);
    void addDivider();
    void addSpacing();
    void addOrderSource(PixelMask source);
}
