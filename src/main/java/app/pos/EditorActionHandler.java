/*
 * Handles editor actions for three kinds of input field, chosen by kind. Kind 0 submits the coupon
 * code, kind 1 hides the keyboard for a product row, and other kinds submit the member login.
 * Returning true consumes the action; returning false leaves it to the default editor handling.
 */
package app.pos;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final int kind;
    public final Object target;

    public EditorActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = true;
        Object target = this.target;
        switch (kind) {
            case 0: {
                CouponVerifyPanel panel = (CouponVerifyPanel) target;
                // Submits only when the panel is ready to scan, idle and still valid; otherwise it
                // returns false and leaves the action unhandled.
                if (panel.scanReady && !panel.busy && panel.isDialogValid()) {
                    panel.submitCode();
                } else {
                    handled = false;
                }
                return handled;
            }
            case 1: {
                // 键盘“完成”或回车时收起键盘
                ProductRow2 row = (ProductRow2) target;
                // IME_ACTION_DONE, or any Enter key event whether down or up, hides the keyboard;
                // any other action is returned unhandled.
                if (actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    handled = false;
                } else {
                    row.activity.hideKeyboard();
                }
                return handled;
            }
            default: {
                // 键盘“搜索”或按下回车时提交
                MemberLoginDialog dialog = (MemberLoginDialog) target;
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    // Apart from IME_ACTION_SEARCH, only an Enter ACTION_DOWN submits; the
                    // matching key-up returns false, so one key press submits once.
                    if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                            || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                }
                dialog.submit();
                return handled;
            }
        }
    }
}
