/*
 * Drives the sale tab of MainActivity under Robolectric through PosHost. The tests click views by
 * their visible text and read back the product grid order, the cart panel's texts and MainActivity
 * fields. Each test begins with its own PosHost.loggedIn("1234"). Amounts are quoted only after a
 * debounce, so any test that changes the cart calls quoted before it reads money. The static
 * helpers walk the decor view tree: view finds a view by tag, skus reads the sku ids from the grid
 * children's tags, and collect and texts gather only visible TextViews in depth-first order.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Sale tab 点餐: browse, search, cart, live quote, member discount, coupons, manual discount, clear cart. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    @Test
    public void browseCategoriesGridImagesAndExpand() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // containsAll checks only that each label is present, so the order of the texts and any
        // extra texts don't matter here.
        assertTrue(host.texts().containsAll(List.of("奶茶", "咖啡", "烘焙", "饮用水", "珍珠奶茶 · 中杯", "¥12.00", "库存 50")));
        // assertEquals on lists compares order, so this pins both the grid order and k4's absence.
        List<String> all = List.of("k1", "k2", "k3", "k5", "k6", "k7"); // k4 has no stock
        assertEquals(all, skus(host));
        // The expiry label is matched by substring, so the rest of its wording can change without
        // breaking the test.
        assertTrue(((TextView) view(host, "pos-product-expiry-k6")).getText().toString().contains("已过期"));
        ImageView picture = firstImage(view(host, "pos-product-k1"));
        // The picture loads after the card is shown, so waitFor polls until the drawable is set
        // before the disk cache is checked.
        assertTrue(host.waitFor(() -> picture.getDrawable() != null));
        // Closing the Files.walk stream releases the directory handles it holds; the walk must
        // find at least one file ending in ".image".
        try (Stream<java.nio.file.Path> files = Files.walk(new File(host.activity.getCacheDir(), "pos-product-images-v1").toPath())) {
            assertTrue(files.anyMatch(path -> path.toString().endsWith(".image")));
        }
        // One category narrows the grid to k3 alone, and "全部" restores all six cards in the same
        // order.
        host.click("咖啡");
        assertEquals(List.of("k3"), skus(host));
        host.click("全部");
        assertEquals(all, skus(host));
        // Expanding lays the categories out in a GridLayout, and collapsing moves c1 out again,
        // which is checked through the type of its parent.
        clickLast(host, "展开");
        assertTrue(view(host, "pos-category-c1").getParent() instanceof GridLayout);
        clickLast(host, "收起");
        assertFalse(view(host, "pos-category-c1").getParent() instanceof GridLayout);
    }

    @Test
    public void productGridSizesCardsThatReplaceTheOldOnes() throws Exception {
        PosHost.checkReplacedChildrenSized((ViewGroup) view(PosHost.loggedIn("1234"), "pos-product-grid"), 1200);
    }

    @Test
    public void searchMatchesNameSpecBarcodeAndCode() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // The two space-separated terms together narrow the grid to k2 alone.
        search(host, "奶茶 大杯");
        assertEquals(List.of("k2"), skus(host));
        search(host, "6901234567892");
        assertEquals(List.of("k5"), skus(host));
        // An active search shows as a chip that holds the keyword, and clicking the chip clears
        // the search so all 6 cards come back.
        host.click("搜索：6901234567892   × 清除");
        assertEquals(6, skus(host).size());
        search(host, "nc01-m");
        assertEquals(List.of("k1"), skus(host));
        // This is the second way to clear: reopen the search dialog and press "清除搜索".
        click(host, view(host, "pos-search"));
        host.click("清除搜索");
        assertEquals(6, skus(host).size());
        search(host, "不存在");
        // The empty state is a single TextView whose text contains a newline, so it is compared as
        // one string.
        assertTrue(host.texts().contains("没有找到匹配商品\n试试其他名称、规格或条码"));
    }

    @Test
    public void addWithOptionsMergesLinesAndShowsLineInfo() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // Adding without a sweetness choice is refused with a toast, and the options dialog stays
        // on top.
        host.click("珍珠奶茶 · 中杯").click("加入当前订单");
        assertEquals("请选择甜度", ShadowToast.getTextOfLatestToast());
        assertTrue(host.topTexts().contains("加入当前订单"));
        assertTrue("the second option of a row shows beside the first", host.find("半糖").getWidth() > 0);
        // Two adds with identical options merge into one line with quantity 2: a unit price of
        // 14.00 (shown at the end of the test) × 2 = ¥28.00.
        addMilkTea(host, "半糖", "珍珠 +¥2.00");
        addMilkTea(host, "半糖", "珍珠 +¥2.00");
        assertEquals(1, host.activity.cartItems.size());
        assertTrue(cart(host).containsAll(List.of("中杯 · 甜度：半糖；加料：珍珠", "¥28.00", "2")));
        // A different sweetness gives a separate line.
        addMilkTea(host, "全糖");
        assertEquals(2, host.activity.cartItems.size());
        host.click("中杯 · 甜度：半糖；加料：珍珠");
        assertTrue(host.topTexts().contains("中杯 · 甜度：半糖；加料：珍珠\n单价 ¥14.00 · 数量 2"));
    }

    @Test
    public void quantitiesAreCappedAtStockAndZeroRemovesTheLine() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // The seventh click is capped at stock 6, and "＋" is capped in the same way.
        for (int i = 0; i < 7; i++) host.click("芝士蛋糕 · 切块"); // stock 6
        assertEquals(6, host.activity.cartItems.get(0).quantity);
        host.click("＋");
        assertEquals(6, host.activity.cartItems.get(0).quantity);
        host.click("−");
        // After one "−", 5 remain at ¥90.00, so one slice costs 18.00.
        assertTrue(cart(host).containsAll(List.of("5", "¥90.00")));
        // Five more "−" bring the quantity to zero, which removes the line rather than keeping it
        // at 0, so the empty-cart text shows.
        for (int i = 0; i < 5; i++) host.click("−");
        assertTrue(host.activity.cartItems.isEmpty());
        assertTrue(cart(host).contains("购物车还没有添加餐品"));
    }

    @Test
    public void liveQuoteShowsSubtotalCampaignAndAmountDue() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // click returns the host, so the clicks chain. Three croissants plus one cheesecake at
        // 18.00 give ¥42.00, so one croissant costs 8.00.
        host.click("牛角包 · 原味").click("牛角包 · 原味").click("牛角包 · 原味").click("芝士蛋糕 · 切块");
        // Until the looper clock passes the debounce, the cart shows only the placeholder.
        assertTrue(cart(host).contains("正在核算金额…"));
        quoted(host);
        // The breakdown lines show only once the details are expanded.
        host.click("优惠明细");
        assertTrue(cart(host).containsAll(List.of("商品金额", "¥42.00", "活动优惠", "−¥5.00", "应收", "¥37.00", "收款  ¥37.00")));
        // Each cart line has its own "−", so clickIn presses the one in the cheesecake's line: 42
        // − 18 = ¥24.00, and with it the −¥5.00 campaign line is gone.
        clickIn(host, "芝士蛋糕", "−");
        quoted(host);
        assertTrue(cart(host).containsAll(List.of("¥24.00", "收款  ¥24.00")));
        assertFalse(cart(host).contains("活动优惠"));
    }

    @Test
    public void memberDiscountAndCouponChoice() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        loginMember(host, "13800000001");
        host.click("牛角包 · 原味").click("牛角包 · 原味").click("芝士蛋糕 · 切块");
        quoted(host);
        host.click("优惠·会员");
        // 2 × 8 + 18 = 34.00, member 9.00 折 takes 3.40, the coupon takes 5.00, and 34 − 3.40 −
        // 5.00 = ¥25.60.
        assertTrue(cart(host).containsAll(List.of("会员折扣 · 9.00 折", "自动用券 · 满30减5元券", "−¥3.40", "−¥5.00", "¥25.60")));
        host.click("会员折扣 · 9.00 折");
        // Without the member discount: 34 − 5 = ¥29.00.
        choose(host, "本单不使用会员折扣");
        quoted(host);
        assertTrue(cart(host).containsAll(List.of("会员折扣 · 不使用", "¥29.00")));
        host.click("自动用券 · 满30减5元券");
        assertTrue(host.topTexts().contains("本单优惠券 · 1 张适用"));
        // Without the coupon as well, the full 34.00 is due.
        choose(host, "本单不使用优惠券");
        quoted(host);
        assertTrue(cart(host).containsAll(List.of("优惠券 · 选择优惠券", "收款  ¥34.00")));
        host.click("优惠券 · 选择优惠券");
        // Choosing the coupon again by hand brings back 34 − 5 = ¥29.00, with the member discount
        // still off.
        choose(host, "满30减5元券 · 减 ¥5.00 · 可同享会员折扣");
        quoted(host);
        assertTrue(cart(host).containsAll(List.of("优惠券 · 满30减5元券", "收款  ¥29.00")));
    }

    @Test
    public void balanceSplitAndACouponThatNoLongerAppliesBlocksCheckout() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        loginMember(host, "13800000002"); // balance 50, coupon 满50享9折
        // Four cheesecakes at 18.00 come to 72.00.
        for (int i = 0; i < 4; i++) host.click("芝士蛋糕 · 切块");
        quoted(host);
        // The payable is read from the quote instead of being computed here, so only the split
        // text's form is pinned: ¥50.00 of balance plus the rest, formatted by
        // MainActivity.formatMoney.
        double payable = host.activity.checkoutQuote.optDouble("payable");
        assertTrue(cart(host).contains("余额 ¥50.00 + 补付 ¥" + MainActivity.formatMoney(payable - 50)));
        // The coupon chip's current text is read from the tagged view, so the test needs no
        // knowledge of which coupon was picked automatically.
        host.click("优惠·会员").click(((TextView) view(host, "pos-coupon-choice")).getText().toString());
        choose(host, "满50享9折 · 9.00 折 · 可同享会员折扣");
        quoted(host);
        // Two "−" leave 2 × 18 = 36.00, which the balance covers alone. The coupon chosen earlier
        // no longer applies, so the checkout button is disabled.
        host.click("−").click("−");
        quoted(host);
        assertTrue(cart(host).containsAll(List.of("优惠券已失效或不适用 · 重新选择", "余额 ¥36.00 支付")));
        assertFalse(view(host, "pos-checkout").isEnabled());
    }

    @Test
    public void manualDiscountDialogAppliesAndClears() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("矿泉水 · 550ml");
        quoted(host);
        host.click("功能").click("本单打折 / 减价");
        // With one bottle the system payable is ¥3.00, and the dialog offers both ways to enter a
        // discount.
        assertTrue(host.topTexts().containsAll(List.of("本单优惠", "系统优惠后应收 ¥3.00", "减多少钱", "最终想收多少钱")));
        // Applying with no input closes the dialog and leaves discountRate at 10.0.
        host.click("应用优惠");
        assertFalse(host.topTexts().contains("本单优惠"));
        assertEquals(10.0, host.activity.discountRate, 0);
        quoted(host);
        // The functions sub-tab is still shown, so the action is clicked again directly; "餐品" then
        // switches back to the cart, where ¥3.00 is due again.
        host.click("本单打折 / 减价").click("清除优惠");
        quoted(host);
        host.click("餐品");
        assertTrue(cart(host).contains("收款  ¥3.00"));
    }

    @Test
    public void discountInputIsRefusedAsTheDialogChecksIt() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("矿泉水 · 550ml");
        quoted(host);
        host.click("功能").click("本单打折 / 减价");
        // Three decimal places are refused inside the dialog, which stays open with the message.
        host.type("减去金额（元）", "1.234").click("应用优惠");
        assertTrue(host.topTexts().containsAll(List.of("本单优惠", "金额最多填写两位小数")));
        // performClick switches the dialog to the final-amount mode, where an empty amount is
        // refused too.
        host.find("最终想收多少钱").performClick();
        host.type("最终实收金额（元）", "").click("应用优惠");
        assertTrue(host.topTexts().containsAll(List.of("本单优惠", "请填写最终实收金额")));
        // Neither refusal touched the three discount fields.
        assertEquals(10.0, host.activity.discountRate, 0);
        assertEquals(0.0, host.activity.reductionAmount, 0);
        assertEquals(null, host.activity.targetAmount);
    }

    @Test
    public void paymentMethodButtonsSetTheQuotedMethod() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("矿泉水 · 550ml");
        quoted(host);
        // Before any method button is pressed, the request carries "auto".
        assertEquals("auto", host.activity.buildCheckoutRequest().optString("paymentMethod")); // 扫码
        host.click("现金");
        // The button sets the field, and a request built afterwards carries the same string.
        assertEquals("cash", host.activity.paymentMethod);
        assertEquals("cash", host.activity.buildCheckoutRequest().optString("paymentMethod"));
        quoted(host);
        host.click("余额");
        assertEquals("balance", host.activity.buildCheckoutRequest().optString("paymentMethod"));
        host.click("收款码");
        assertEquals("qr", host.activity.paymentMethod);
    }

    @Test
    public void subTabsShowFunctionsAndTodaysActivities() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("功能");
        // The functions sub-tab puts its entries in the same panel that holds the cart.
        assertTrue(cart(host).containsAll(List.of("抖音团购券 · 扫码核销", "扫描会员码", "新增顾客", "本单打折 / 减价", "清空本单")));
        host.click("今日活动");
        assertTrue(cart(host).containsAll(List.of("订单优惠", "满40减5")));
        host.click("餐品");
        assertTrue(cart(host).contains("购物车还没有添加餐品"));
    }

    @Test
    public void clearCartAsksFirst() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("矿泉水 · 550ml").click("功能").click("清空本单");
        // Clearing asks first: "保留" keeps the single line, while "清空" removes it and the
        // empty-cart text returns.
        assertTrue(host.topTexts().contains("清空本单餐品？"));
        host.click("保留");
        assertEquals(1, host.activity.cartItems.size());
        host.click("清空本单").click("清空");
        assertTrue(host.activity.cartItems.isEmpty());
        assertTrue(cart(host).contains("购物车还没有添加餐品"));
    }

    // ---- helpers for this class ----

    /** Lets the 250 ms quote debounce pass (the looper clock only moves when told) and waits for the quote. */
    static void quoted(PosHost host) throws Exception {
        // 300 ms is past the 250 ms debounce. waitFor only checks that checkoutQuote is non-null,
        // and settle then lets the screen show the result.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(host.waitFor(() -> host.activity.checkoutQuote != null));
        host.settle();
    }

    static void loginMember(PosHost host, String phone) throws Exception {
        // The phone is typed into the login dialog, and the member must be set right after the
        // clicks.
        host.click("登录顾客").type("请输入手机号", phone).click("登录");
        assertTrue(host.activity.currentMember != null);
    }

    static void search(PosHost host, String keyword) throws Exception {
        click(host, view(host, "pos-search"));
        // The keyword goes into the field with that hint, and "搜索" runs the search.
        host.type("商品名称、规格、条码或编码", keyword).click("搜索");
    }

    static void addMilkTea(PosHost host, String... options) throws Exception {
        host.click("珍珠奶茶 · 中杯");
        for (String option : options) host.find(option).performClick(); // check boxes take the click themselves
        host.click("加入当前订单");
    }

    /** Picks an item of the single-choice list in the dialog on top. */
    static void choose(PosHost host, String item) throws Exception {
        // The latest dialog must be an AlertDialog with a list. Items are matched by exact
        // String.valueOf text, and the position doubles as the id in performItemClick.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                host.settle();
                return;
            }
        }
        // Reaching here means no item's text equals the one asked for.
        throw new AssertionError("no item \"" + item + "\"");
    }

    static View view(PosHost host, String tag) {
        // findViewWithTag returns the first match in the whole window, searching from the decor
        // view.
        View view = host.activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag);
        return view;
    }

    static void click(PosHost host, View view) throws Exception {
        view.performClick();
        host.settle();
    }

    /** Clicks the last view showing the text (the header's 收起 comes before the grid toggle). */
    static void clickLast(PosHost host, String text) throws Exception {
        List<View> found = new ArrayList<>();
        collect(host.activity.getWindow().getDecorView(), text, found);
        // With no visible match, found is empty and get(-1) throws.
        click(host, found.get(found.size() - 1));
    }

    /** Clicks the button showing the text in the cart line of the given product. */
    static void clickIn(PosHost host, String product, String text) throws Exception {
        // Lines are tried in order. The first line holding a visible text exactly equal to product
        // wins, and its first view showing text is clicked.
        for (View line : tagged(view(host, "pos-cart"), "pos-cart-line")) {
            List<View> names = new ArrayList<>(), buttons = new ArrayList<>();
            collect(line, product, names);
            collect(line, text, buttons);
            if (!names.isEmpty()) {
                click(host, buttons.get(0));
                return;
            }
        }
        throw new AssertionError("no cart line " + product);
    }

    static List<String> cart(PosHost host) {
        List<String> out = new ArrayList<>();
        // Only visible, non-empty texts are gathered, in depth-first order.
        texts(view(host, "pos-cart"), out);
        return out;
    }

    /** The sku ids of the product cards in the grid, in order. */
    static List<String> skus(PosHost host) {
        List<String> out = new ArrayList<>();
        View grid = host.activity.getWindow().getDecorView().findViewWithTag("pos-product-grid");
        // Without a grid the list is empty, so callers compare against an empty list rather than
        // fail on the lookup.
        if (grid == null) return out;
        for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
            // A tag such as "pos-product-k1" becomes "k1".
            out.add(String.valueOf(((ViewGroup) grid).getChildAt(i).getTag()).substring("pos-product-".length()));
        }
        return out;
    }

    static ImageView firstImage(View view) {
        // The view itself counts, and the search is depth-first, so the first ImageView in child
        // order is returned.
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<View> tagged(View view, Object tag) {
        List<View> out = new ArrayList<>();
        // Tags are compared with equals, and the root is included; tagged views nested inside a
        // match are also collected.
        if (tag.equals(view.getTag())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(tagged(((ViewGroup) view).getChildAt(i), tag));
        }
        return out;
    }

    static void collect(View view, String text, List<View> out) {
        // A hidden or gone view is skipped with its whole subtree, so hidden texts never match.
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals needs the whole text to match, not a substring.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are dropped, so placeholders with no text don't appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
