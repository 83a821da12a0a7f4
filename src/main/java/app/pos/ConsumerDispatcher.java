package app.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.util.function.Consumer;

/**
 * Kind 0 takes a scanned payment code and submits it for the provider in value. Kind 1 records a
 * print outcome (SendStatus) for the pending auto-print job in value. Kind 2 is the discount
 * dialog's show listener: it gives the positive button a DiscountClickListener, so a rejected
 * entry keeps the dialog open.
 */
public final class ConsumerDispatcher implements Consumer, DialogInterface.OnShowListener {
    public final int kind;
    public final Object owner;
    public final Object value;
    public final AlertDialog dialog;
    public final EditText amountInput;
    public final EditText rateInput;
    public final RadioButton targetAmountRadio;
    public final RadioGroup discountTypeGroup;
    public final TextView errorView;

    public ConsumerDispatcher(Object owner, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.dialog = null;
        this.amountInput = null;
        this.rateInput = null;
        this.targetAmountRadio = null;
        this.discountTypeGroup = null;
        this.errorView = null;
    }

    public ConsumerDispatcher(AlertDialog dialog, EditText amountInput, EditText rateInput, RadioButton targetAmountRadio, RadioGroup discountTypeGroup, TextView errorView, MainActivity activity) {
        this.kind = 2;
        this.owner = activity;
        this.value = null;
        this.dialog = dialog;
        this.amountInput = amountInput;
        this.rateInput = rateInput;
        this.targetAmountRadio = targetAmountRadio;
        this.discountTypeGroup = discountTypeGroup;
        this.errorView = errorView;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                ((MainActivity) owner).submitPaymentCode((String) value, (String) obj);
                return;
            default:
                ((ProductAnalysisStore) owner).finishRequest((PendingItem) value, (SendStatus) obj);
                return;
        }
    }

    @Override
    public final void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DiscountClickListener(dialog, amountInput, rateInput, targetAmountRadio, discountTypeGroup, errorView, (MainActivity) owner));
    }
}
