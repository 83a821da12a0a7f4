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
        public final List metrics;
        public final Map byDate;
        public final long grossCents;
        public final long discountCents;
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
            // These are read-only views over the passed collections, so later changes by the
            // caller still show through.
            this.metrics = Collections.unmodifiableList(metrics);
            this.byDate = Collections.unmodifiableMap(byDate);
            this.grossCents = grossCents;
            this.discountCents = discountCents;
            this.netCents = netCents;
            this.saleQuantity = saleQuantity;
            this.refundQuantity = refundQuantity;
            this.netQuantity = netQuantity;
        }

        /**
         * Builds a new map on each call; byDate is placed as the same read-only view, not copied.
         */
        public final LinkedHashMap toJson() {
            LinkedHashMap json = new LinkedHashMap();
            ArrayList products = new ArrayList();
            // Unchecked cast: any element that is not a ProductPrice throws ClassCastException
            // here.
            for (ProductPrice metric : (List<ProductPrice>) metrics) {
                LinkedHashMap product = new LinkedHashMap();
                // Report values travel in ProductPrice fields whose names do not match them; the
                // key written here gives each value its meaning. LinkedHashMap keeps this key
                // order in the output.
                product.put("skuId", metric.sku);
                product.put("skuName", metric.name);
                product.put("productId", metric.spec);
                product.put("productName", metric.specLabel);
                product.put("categoryId", metric.unit);
                product.put("productType", metric.stockType);
                product.put("enabled", metric.discountable);
                product.put("historicalSku", metric.unmatched);
                // The three quantities stay doubles and the three cent amounts keep the field
                // types they arrive in.
                product.put("saleQuantity", metric.price);
                product.put("refundQuantity", metric.originalPrice);
                product.put("netQuantity", metric.quantity);
                product.put("grossCents", metric.expireTime);
                product.put("discountCents", metric.produceTime);
                product.put("netCents", metric.updateTime);
                product.put("currentStock", metric.discount);
                product.put("daysCover", metric.unitCost);
                product.put("lastSaleDate", metric.remark);
                product.put("estimatedTurnover", metric.discountRatio);
                products.add(product);
            }
            json.put("startDate", startDate);
            json.put("endDate", endDate);
            json.put("metrics", products);
            json.put("byDate", byDate);
            json.put("grossCents", grossCents);
            json.put("discountCents", discountCents);
            json.put("netCents", netCents);
            json.put("saleQuantity", saleQuantity);
            json.put("refundQuantity", refundQuantity);
            json.put("netQuantity", netQuantity);
            // Fixed tag written with every report, whatever the data.
            json.put("turnoverBasis", "estimated-current-stock-plus-net-quantity");
            return json;
        }
    }
