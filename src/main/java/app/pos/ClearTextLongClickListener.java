/*
 * Long press empties the member login dialog's input field unless the dialog is busy; returning
 * true consumes the press.
 */
package app.pos;

import android.view.View;

public final class ClearTextLongClickListener implements View.OnLongClickListener { public final MemberLoginDialog dialog;public ClearTextLongClickListener(MemberLoginDialog dialog){this.dialog=dialog;}@Override public boolean onLongClick(View view){if(!dialog.busy) dialog.inputField.setText("");return true;}}
