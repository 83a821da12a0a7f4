/*
 * Handles the member login keypad's action keys by a fixed action code given at construction; the
 * backspace, registration and submit paths all act on the shared MemberLoginDialog.
 */
package app.pos;

import android.view.View;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class KeypadClickListener implements View.OnClickListener { public final MemberLoginDialog dialog; public final int action;
    public KeypadClickListener(MemberLoginDialog dialog, int action) { this.dialog = dialog; this.action = action; }
    // 0 and 1 submit, 2 opens registration, 3 types a zero, anything else is backspace.
    @Override public void onClick(View view) { switch(action){
        default:
            if (!dialog.busy) {
                EditText input = dialog.inputField;
                input.requestFocus();
                // Selection indexes are -1 when there is none, so they are clamped to 0 and then
                // ordered, since a selection can run backwards.
                int cursor = Math.max(0, input.getSelectionStart());
                int anchor = Math.max(0, input.getSelectionEnd());
                int start = Math.min(cursor, anchor);
                int end = Math.max(cursor, anchor);
                // A non-empty selection is deleted as a whole, without the single-character step
                // below.
                if (start != end) {
                    input.getText().delete(start, end);
                } else if (start > 0) {
                    String content = input.getText().toString();
                    // Steps back one code point, not one char, so a surrogate pair is removed
                    // whole; with the cursor at 5 after a two-char emoji, previous is 3.
                    int previous = content.offsetByCodePoints(start, -1);
                    input.getText().delete(previous, start);
                }
            }
            return;
        case 3: dialog.insertText("0"); return;
        case 2:
            // The activity is taken from the listener before the dialog is dismissed, then
            // registration is shown in its place.
            if (!dialog.busy && dialog.listener != null) {
                MainActivity activity = dialog.listener.activity;
                dialog.dismiss();
                activity.showMemberRegistration();
            }
            return;
        case 0: case 1: dialog.submit(); return; }}
}
