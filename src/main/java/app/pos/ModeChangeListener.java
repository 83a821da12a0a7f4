package app.pos;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

/**
 * Switches the discount dialog between reducing by an amount and entering the final amount. The
 * amount field is refilled from the activity's current discount; in final-amount mode the rate is
 * not used, so its field is disabled.
 */
public final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;
    public final RadioButton targetAmountButton;
    public final EditText discountInput;
    public final EditText amountInput;
    public final TextView hintView;

    public ModeChangeListener(MainActivity activity, RadioButton targetAmountButton, EditText discountInput, EditText amountInput, TextView hintView) {
        this.activity = activity;
        this.targetAmountButton = targetAmountButton;
        this.discountInput = discountInput;
        this.amountInput = amountInput;
        this.hintView = hintView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean targetMode = checkedId == targetAmountButton.getId();
        discountInput.setEnabled(!targetMode);
        Double target = activity.targetAmount;
        double reduction = activity.reductionAmount;
        if (targetMode) {
            amountInput.setHint("最终实收金额（元）");
            amountInput.setText(target == null ? "" : MainActivity.formatMoney(target));
            hintView.setText("按填写的金额收款，不再打折或减价。");
        } else {
            amountInput.setHint("减去金额（元）");
            amountInput.setText(reduction > 0.0 ? MainActivity.formatMoney(reduction) : "");
            hintView.setText("先打折，再减价；留空表示不减价。");
        }
        // The hint line also shows DiscountClickListener's errors; a mode change clears that look.
        hintView.setTextColor(MainActivity.COLOR_MUTED);
    }
}
