/*
 * Validates the discount dialog on click. When every check passes, it writes discountRate,
 * reductionAmount and targetAmount onto the activity, closes the dialog and calls refreshPricing.
 * Each failed rule throws an IllegalArgumentException whose message is shown in errorView in
 * COLOR_ERROR. In that case the dialog stays open and the activity's discount fields are not
 * changed. PosHelper.calcPayableAmount serves both as the cap for the reduction and as the final
 * check of the whole combination.
 */
package app.pos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import app.pos.data.PosHelper;

/**
 * Applies the discount dialog. The target-amount radio selects final-amount mode, where the amount field
 * is the final sum received. Otherwise a rate from 0 to 10 plus an amount reduction is used.
 */
public final class DiscountClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final RadioGroup discountTypeGroup;
    public final RadioButton targetAmountRadio;
    public final EditText amountInput;
    public final EditText rateInput;
    public final AlertDialog dialog;
    public final TextView errorView;

    public DiscountClickListener(AlertDialog dialog, EditText amountInput, EditText rateInput, RadioButton targetAmountRadio, RadioGroup discountTypeGroup, TextView errorView, MainActivity activity) {
        this.activity = activity;
        this.discountTypeGroup = discountTypeGroup;
        this.targetAmountRadio = targetAmountRadio;
        this.amountInput = amountInput;
        this.rateInput = rateInput;
        this.dialog = dialog;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View view) {
        RadioGroup group = discountTypeGroup;
        View targetAmountView = targetAmountRadio;
        EditText amountField = amountInput;
        EditText rateField = rateInput;
        Dialog currentDialog = dialog;
        MainActivity activity = this.activity;
        activity.getClass();
        try {
            // Discounts are refused until a quote exists and the cart has items.
            if (activity.checkoutQuote == null || activity.cartItems.isEmpty()) {
                throw new IllegalArgumentException("订单金额正在更新，请稍后再设置优惠");
            }
            int targetAmountMode;
            // The mode comes from comparing the checked id with the target radio's id: 1 for final
            // amount, 0 for rate.
            if (group.getCheckedRadioButtonId() == targetAmountView.getId()) {
                targetAmountMode = 1;
            } else {
                targetAmountMode = 0;
            }
            String amountText = amountField.getText().toString().trim();
            // Only final-amount mode demands the amount field. In rate mode, blank text goes
            // straight to parseAmount.
            if (targetAmountMode != 0 && amountText.isEmpty()) {
                throw new IllegalArgumentException("请填写最终实收金额");
            }
            // A blank rate field leaves 10, meaning no rate discount. For example, 8.5 is
            // accepted, while 0 or 10.5 is rejected. Final-amount mode never reads the rate field,
            // so it always keeps 10.
            double rate = 10.0;
            // Never changes. It is stored as the reduction in final-amount mode.
            double discountAmount = 0.0;
            if (targetAmountMode == 0) {
                String rateText = rateField.getText().toString();
                if (rateText != null && !rateText.trim().isEmpty()) {
                    rate = PosHelper.parseAmount(rateText);
                    if (rate <= 0.0 || rate > 10.0) {
                        throw new IllegalArgumentException("请输入大于 0 且不超过 10 的折扣，例如 8.5 折");
                    }
                }
            }
            double amount = PosHelper.parseAmount(amountText);
            // The reduction is capped by the payable amount after only the rate is applied, so it
            // cannot exceed the discounted total.
            if (targetAmountMode == 0 && amount > PosHelper.calcPayableAmount(activity.payableAmount(), rate, 0.0, null)) {
                throw new IllegalArgumentException("减价金额不能超过折后应收金额");
            }
            // Validates the final combination; throws IllegalArgumentException when invalid
            PosHelper.calcPayableAmount(activity.payableAmount(), rate, targetAmountMode != 0 ? 0.0 : amount, targetAmountMode != 0 ? Double.valueOf(amount) : null);
            activity.discountRate = rate;
            // In final-amount mode reductionAmount is always 0 and targetAmount holds the amount;
            // in rate mode targetAmount is null.
            activity.reductionAmount = targetAmountMode == 0 ? amount : discountAmount;
            activity.targetAmount = targetAmountMode != 0 ? Double.valueOf(amount) : null;
            // The dialog closes before pricing is recalculated with the new fields.
            currentDialog.dismiss();
            activity.refreshPricing();
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is caught here; other exceptions leave the handler.
            String message = ex.getMessage();
            TextView errorLabel = errorView;
            errorLabel.setText(message);
            errorLabel.setTextColor(MainActivity.COLOR_ERROR);
        }
    }
}
