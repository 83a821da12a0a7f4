package app.pos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable product record. Null strings become "", and a null or empty kind becomes "stock".
 */
public final class ProductInfo {
    public final String productName;
    public final String skuName;
    public final String code;
    public final String kind;
    public final boolean enabled;
    public final OverlayWindow extra;
    public final List items;

    public ProductInfo(String productName, String skuName, String code, String kind, boolean enabled, OverlayWindow extra, ArrayList items) {
        String resolvedName = productName == null ? "" : productName;
        this.productName = resolvedName;
        String resolvedSku = skuName == null ? "" : skuName;
        this.skuName = resolvedSku;
        String resolvedCode = code == null ? "" : code;
        this.code = resolvedCode;
        String resolvedKind = kind == null ? "" : kind;
        resolvedKind = resolvedKind.isEmpty() ? "stock" : resolvedKind;
        this.kind = resolvedKind;
        this.enabled = enabled;
        this.extra = extra;
        // Copies the list, so later changes to the caller's list are not seen. A null items list
        // throws NullPointerException here.
        this.items = Collections.unmodifiableList(new ArrayList(items));
    }
}
