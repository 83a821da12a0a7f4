package app.pos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable product record. Null strings become "", and a null or empty productType becomes "stock".
 */
public final class ProductInfo {
    public final String productId;
    public final String name;
    public final String categoryId;
    public final String productType;
    public final boolean enabled;
    public final OverlayWindow replenishmentSettings;
    public final List skus;

    public ProductInfo(String productId, String name, String categoryId, String productType, boolean enabled, OverlayWindow replenishmentSettings, ArrayList skus) {
        this.productId = productId == null ? "" : productId;
        this.name = name == null ? "" : name;
        this.categoryId = categoryId == null ? "" : categoryId;
        String resolvedProductType = productType == null ? "" : productType;
        resolvedProductType = resolvedProductType.isEmpty() ? "stock" : resolvedProductType;
        this.productType = resolvedProductType;
        this.enabled = enabled;
        this.replenishmentSettings = replenishmentSettings;
        // Copies the list, so later changes to the caller's list are not seen. A null skus list
        // throws NullPointerException here.
        this.skus = Collections.unmodifiableList(new ArrayList(skus));
    }
}
