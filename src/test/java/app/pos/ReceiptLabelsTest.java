/*
 * Checks how PosHelper.parseReceiptTemplate turns a synced template into ReceiptLabels: a label
 * within its key's limit is kept trimmed, any other value falls back to the default, unknown keys
 * are dropped, and a template of another version is ignored.
 */
package app.pos;

import static org.junit.Assert.assertEquals;

import app.pos.data.PosHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The synced receipt template's labels: what the limits let through and what falls back to the default. */
public class ReceiptLabelsTest {
    /**
     * Wraps the labels JSON in store.receiptTemplate with the given version and revision 4.
     */
    private static ReceiptLabels template(int version, String labels) throws Exception {
        return PosHelper.parseReceiptTemplate(new JSONObject("{\"store\":{\"receiptTemplate\":{\"version\":" + version
                + ",\"revision\":4,\"labels\":" + labels + "}}}"));
    }

    @Test
    public void labelsWithinTheLimitsReplaceTheDefaultsOthersKeepThem() throws Exception {
        // Limits differ by key: a 16-character title and a 6-character pickup pass, while a
        // 5-character quantity and a 7-character delivery fall back.
        ReceiptLabels labels = template(1, "{\"title\":\"一二三四五六七八九十一二三四五六\",\"name\":\"  品名称谓 \","
                + "\"quantity\":\"数量单位x\",\"amount\":\"\\t款额\",\"pickup\":\"到店自取餐品\",\"delivery\":\"外卖配送到家门\","
                + "\"amountDue\":\"   \",\"cash\":42,\"unknown\":\"x\"}");
        assertEquals("一二三四五六七八九十一二三四五六", labels.label("title"));
        assertEquals("品名称谓", labels.label("name"));
        assertEquals("数量", labels.label("quantity"));
        assertEquals("金额", labels.label("amount"));
        assertEquals("到店自取餐品", labels.label("pickup"));
        assertEquals("配送", labels.label("delivery"));
        assertEquals("应付", labels.label("amountDue"));
        assertEquals("现金", labels.label("cash"));
        // The "unknown" key adds nothing, so the count equals the defaults.
        assertEquals(ReceiptLabels.defaultLabels.size(), labels.labels.size());

        assertEquals("* 结账单", template(1, "{\"title\":\"一二三四五六七八九十一二三四五六七\"}").label("title"));
        assertEquals("* 结账单", template(2, "{\"title\":\"甲乐味\"}").label("title"));
    }
}
