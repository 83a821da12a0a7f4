/*
 * Carries totals and per-product metrics for one reporting range and converts them into nested
 * LinkedHashMaps with a fixed key order. The constructor wraps the passed list and map in
 * unmodifiable views, and toJson builds a fresh map for each product on every call while passing
 * byDate through unchanged.
 */
package app.pos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable sales report over a date range; toJson() flattens it into a map. */
public final class SalesReport {
        public final String startDate;
        public final String endDate;
        /**
         * Raw type: every element must be a ProductPrice, because toJson casts each one to that
         * type.
         */
        public final List metrics;
        /**
         * Only wrapped in a view, so the key order of the LinkedHashMap passed in is what toJson
         * emits.
         */
        public final Map byDate;
        public final long grossCents;
        public final long discountCents;
        /**
         * Stored as given; the constructor does not derive netCents from grossCents and
         * discountCents, so callers must pass consistent values.
         */
        public final long netCents;
        public final double saleQuantity;
        public final double refundQuantity;
        public final double netQuantity;

        public SalesReport(
                String startDate,
                String endDate,
                ArrayList metrics,
                LinkedHashMap byDate,
                long grossCents,
                long discountCents,
                long netCents,
                double saleQuantity,
                double refundQuantity,
                double netQuantity
        ) {
            this.startDate = startDate;
            this.endDate = endDate;
            // unmodifiableList is a view, so later changes the caller makes to the passed list
            // still show through metrics.
            this.metrics = Collections.unmodifiableList(metrics);
            this.byDate = Collections.unmodifiableMap(byDate);
            this.grossCents = grossCents;
            this.discountCents = discountCents;
            this.netCents = netCents;
            this.saleQuantity = saleQuantity;
            this.refundQuantity = refundQuantity;
            this.netQuantity = netQuantity;
        }

        public final LinkedHashMap toJson() {
            LinkedHashMap json = new LinkedHashMap();
            ArrayList products = new ArrayList();
            // An element that is not a ProductPrice throws ClassCastException here, partway
            // through building the output.
            for (ProductPrice metric : (List<ProductPrice>) metrics) {
                LinkedHashMap product = new LinkedHashMap();
                // LinkedHashMap keeps this key order in the output.
                product.put("skuId", metric.sku);
                product.put("skuName", metric.name);
                product.put("productId", metric.productId);
                product.put("productName", metric.productName);
                product.put("categoryId", metric.categoryId);
                product.put("productType", metric.productType);
                product.put("enabled", metric.enabled);
                product.put("historicalSku", metric.historicalSku);
                product.put("saleQuantity", metric.saleQuantity);
                product.put("refundQuantity", metric.refundQuantity);
                product.put("netQuantity", metric.netQuantity);
                product.put("grossCents", metric.grossCents);
                product.put("discountCents", metric.discountCents);
                product.put("netCents", metric.netCents);
                product.put("currentStock", metric.currentStock);
                product.put("daysCover", metric.daysCover);
                product.put("lastSaleDate", metric.lastSaleDate);
                product.put("estimatedTurnover", metric.estimatedTurnover);
                products.add(product);
            }
            json.put("startDate", startDate);
            json.put("endDate", endDate);
            json.put("metrics", products);
            // byDate goes in as the same unmodifiable view, so consumers of the returned map
            // cannot change it.
            json.put("byDate", byDate);
            json.put("grossCents", grossCents);
            json.put("discountCents", discountCents);
            json.put("netCents", netCents);
            json.put("saleQuantity", saleQuantity);
            json.put("refundQuantity", refundQuantity);
            json.put("netQuantity", netQuantity);
            // A constant string, the same for every report, placed alongside the figures.
            json.put("turnoverBasis", "estimated-current-stock-plus-net-quantity");
            return json;
        }
    }
