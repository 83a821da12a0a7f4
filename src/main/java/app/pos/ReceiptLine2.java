package app.pos;

import org.json.JSONArray;

/**
 * Only number and state can change after construction; state starts at 1.
 */
public final class ReceiptLine2 {
    public final String title, code, unit, spec;
    public final double price;
    public final JSONArray attributes;
    public int number;
    public int state = 1;
    public final String note;

    public ReceiptLine2(String title, String code, String unit, String spec, double price, int count, JSONArray attributes, String note) {
        this.title = title; this.code = code; this.unit = unit; this.spec = spec; this.price = price;
        this.number = count; this.attributes = attributes; this.note = note;
    }
}
