/*
 * Holds one receipt line: product and SKU names, unit price and the chosen options with their
 * label.
 */
package app.pos;

import org.json.JSONArray;

/**
 * Only stock and quantity can change after construction; quantity starts at 1.
 */
public final class ReceiptLine2 {
    public final String lineKey, productName, skuId, skuName;
    public final double price;
    public final JSONArray selectedOptions;
    public int stock;
    public int quantity = 1;
    public final String optionsLabel;

    /**
     * The count argument is stored as stock. Quantity always starts at 1, whatever count is
     * passed.
     */
    public ReceiptLine2(String lineKey, String productName, String skuId, String skuName, double price, int count, JSONArray selectedOptions, String optionsLabel) {
        this.lineKey = lineKey; this.productName = productName; this.skuId = skuId; this.skuName = skuName; this.price = price;
        this.stock = count; this.selectedOptions = selectedOptions; this.optionsLabel = optionsLabel;
    }
}
