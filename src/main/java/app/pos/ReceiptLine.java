package app.pos;

/**
 * One line of a text receipt. kind picks the layout in EscPosFormatter.buildReceipt: 0 label and
 * value, 1 the same in double height, 2 a large heading, 3 an item row (name, quantity, amount),
 * 4 a divider, 5 the order source.
 */
public final class ReceiptLine {
    public final int kind;
    public final String label;
    public final String value;
    public final String extra;
    public final boolean bold;

    public ReceiptLine(int kind, String label, String value, String extra, boolean bold) {
        this.kind = kind;
        this.label = label;
        this.value = value;
        this.extra = extra;
        this.bold = bold;
    }
}
