/*
 * One listener serves several dialogs: the action fixed at construction picks the branch, and the
 * clicked index, which, is read only by some branches. Each branch writes MainActivity fields and
 * then calls the activity's re-render or recalculation method, so the fields are set before that
 * call.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        // Actions 0 and 3 do nothing while isBusy() is true, so a click during a pending operation
        // leaves the cart and discount untouched, and action 3 also leaves the dialog open.
        switch(this.action) {
            case 0:
                if (!activity.isBusy()) {
                    activity.cartItems.clear();
                    activity.productView = "products";
                    activity.resetAndRecalculate();
                }

                return;
            case 1:
                if (activity.hasPendingWork()) {
                    activity.showToast("当前收款结果尚未确认，请先处理支付单。");
                } else {
                    activity.clearDraft();
                    activity.apiClient.request("POST", "/api/pos/logout", new SafeJsonObject(), activity.newRequestCallback(new PosResponseHandler(activity, 11), new PosResponseHandler(activity, 12)));
                }

                return;
            case 2:
                // which indexes this array directly, so item 2 sets "cover", and the dialog list
                // must have these four entries in this order; the page resets to 0 so the new sort
                // starts from its first page.
                String[] values = new String[]{"quantity", "amount", "cover", "slow"};
                activity.productSortKey = values[which];
                activity.currentPage = 0;
                activity.renderProductsReport();
                return;
            case 3:
                if (!activity.isBusy()) {
                    activity.useMemberDiscount = which == 0;
                    dialog.dismiss();
                    activity.resetAndRecalculate();
                }

                return;
            case 4:
                activity.keyword = "";
                activity.renderSaleScreen(false);
                return;
            case 5:
                activity.reductionAmount = 0.0;
                activity.discountRate = 10.0;

                activity.targetAmount = null;
                activity.refreshPricing();
                return;
            case 6:
                // Item 0 starts a customer scan payment and item 1 opens the collection code
                // chooser; any other index falls through to the cash confirmation.
                if (which == 0) {
                    activity.startCustomerScanPayment("auto");
                } else if (which == 1) {
                    activity.showCollectionCodeChooser();
                } else {
                    activity.showCashConfirm();
                }

                return;
            case 7:
                activity.rechargeRequest = null;
                return;
            // Action 7 only drops the pending recharge request, while any unlisted action also
            // clears balancePin.
            default:
                activity.rechargeRequest = null;
                activity.balancePin = "";
        }
    }
}
