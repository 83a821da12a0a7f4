/*
 * Performs one MemberLoginDialog action chosen by the action code. Code 0 dismisses the dialog and
 * code 1 shows the soft keyboard. Code 2 closes the dialog and opens the member scanner. Any other
 * code toggles the system soft keyboard. Codes 2 and above do nothing while the dialog is busy.
 */
package app.pos;

import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class DialogActionTask implements Runnable {
    public final int action;
    public final MemberLoginDialog dialog;

    public DialogActionTask(MemberLoginDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MemberLoginDialog dialog = this.dialog;
        switch (action) {
            case 0: {
                dialog.dismiss();
                break;
            }
            case 1: {
                dialog.showSoftKeyboard();
                break;
            }
            case 2: {
                if (!dialog.busy) {
                    MainScheduler listener = dialog.listener;
                    // Without a listener there is no activity to open the scanner on, so the
                    // action is skipped and the dialog stays open.
                    if (listener != null) {
                        dialog.hideKeyboard();
                        dialog.dismiss();
                        MainActivity activity = listener.activity;
                        // lastScanMode is set before openScanner runs, so the scan result is
                        // handled in member mode.
                        activity.lastScanMode = "member";
                        activity.openScanner("member");
                    }
                }
                break;
            }
            default: {
                // 切换是否使用系统软键盘
                if (!dialog.busy) {
                    dialog.softInputEnabled = !dialog.softInputEnabled;
                    EditText editText = dialog.inputField;
                    boolean z4 = dialog.softInputEnabled;
                    // The field's showSoftInputOnFocus follows the new flag. Focus is requested
                    // before the keyboard is shown or hidden, so the change applies to this field.
                    editText.setShowSoftInputOnFocus(z4);
                    dialog.updateKeypadVisibility();
                    editText.requestFocus();
                    if (dialog.softInputEnabled) {
                        dialog.showSoftKeyboard();
                    } else {
                        dialog.hideKeyboard();
                    }
                }
                break;
            }
        }
    }
}
