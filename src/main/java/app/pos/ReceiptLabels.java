/*
 * Resolves the text for each receipt label key. It starts from a fixed default table and, only for
 * customization tier 1, overrides entries with custom strings that pass cleaning and length
 * checks. Custom keys outside the default table are ignored, and a rejected override falls back to
 * the default. Both maps are unmodifiable.
 */
package app.pos;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ReceiptLabels {
    public final Map labels;
    public static final Map defaultLabels;

    static {
        LinkedHashMap map = new LinkedHashMap();
        map.put("title", "* 结账单");
        map.put("orderNo", "订单号");
        map.put("quantity", "数量");
        map.put("name", "名称");
        map.put("amount", "金额");
        map.put("subtotal", "餐品原价");
        map.put("deliveryFee", "配送费");
        map.put("packagingFee", "包装费");
        map.put("memberDiscount", "会员折扣");
        map.put("couponDiscount", "优惠券抵扣");
        map.put("otherDiscount", "其他优惠");
        map.put("discountTotal", "优惠合计");
        map.put("amountDue", "应付");
        map.put("amountPaid", "实付");
        map.put("refunded", "已退款");
        map.put("memberPhone", "会员手机号");
        map.put("contactPhone", "联系电话");
        map.put("pickup", "自提");
        map.put("delivery", "配送");
        map.put("cash", "现金");
        map.put("wechat", "微信支付");
        map.put("alipay", "支付宝");
        map.put("balance", "会员余额");
        map.put("payment", "支付");
        map.put("pos", "pos");
        // Insertion order of the defaults fixes the iteration order of the resolved labels.
        defaultLabels = Collections.unmodifiableMap(map);
    }

    public ReceiptLabels(int customizationTier, LinkedHashMap customLabels) {
        LinkedHashMap resolved = new LinkedHashMap(defaultLabels);
        if (customizationTier == 1 && customLabels != null) {
            for (String key : (Set<String>) defaultLabels.keySet()) {
                Object val = customLabels.get(key);
                // Values that are not strings, including null, keep the default.
                if (!(val instanceof String)) continue;
                String label = (String)val;
                // Checked before trimming, so a tab or newline at either edge rejects the label
                // instead of being trimmed away.
                if (ReceiptLabels.hasControlChars(label)) continue;
                // Trim whitespace, space separators and byte order marks from both ends
                int start = 0;
                int end = label.length();
                int cp = 0;
                while (start < end) {
                    cp = label.codePointAt(start);
                    if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) && cp != 65279) break;
                    start += Character.charCount(cp);
                }
                while (start < end) {
                    cp = label.codePointBefore(end);
                    if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) && cp != 65279) break;
                    end -= Character.charCount(cp);
                }
                label = label.substring(start, end);
                // Limits count code points. For example, " Cash in hand " for key cash trims to 12
                // code points and is accepted, while "Total" for amount has 5, above its limit of
                // 4, and is rejected.
                int maxLength = "title".equals(key) ? 16 : ("quantity".equals(key) || "name".equals(key) || "amount".equals(key) ? 4 : ("pickup".equals(key) || "delivery".equals(key) ? 6 : 12));
                boolean valid = !label.isEmpty() && label.codePointCount(0, label.length()) <= maxLength && !ReceiptLabels.hasControlChars(label);
                if (!valid) continue;
                resolved.put(key, label);
            }
        }
        this.labels = Collections.unmodifiableMap(resolved);
    }

    /**
     * Rejects C0 controls, DEL, C1 controls, the line and paragraph separators, and lone
     * surrogates. codePointAt yields a surrogate value only when it is not part of a valid pair,
     * so an emoji passes.
     */
    public static boolean hasControlChars(String value) {
        int index = 0;
        while (index < value.length()) {
            int cp = value.codePointAt(index);
            if (cp <= 31 || cp >= 127 && cp <= 159 || cp == 8232 || cp == 8233 || cp >= 55296 && cp <= 57343) {
                return true;
            }
            index += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Only default keys can be resolved, so any other key throws instead of returning null.
     */
    public final String label(String key) {
        String value = (String)this.labels.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Unsupported receipt label: " + key);
        }
        return value;
    }
}
