package app.pos;

public final class ItemSpec {
    public final String name;
    public final String sku;
    public final String spec;
    public final int minQuantity;

    public ItemSpec(String sku, String name, String spec, int minQuantity) {
        // A negative minimum quantity is clamped to 0.
        this.sku = sku; this.name = name; this.spec = spec; this.minQuantity = Math.max(0, minQuantity);
    }
}
