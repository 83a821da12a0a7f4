/*
 * When an alert dialog with an input field and a confirmation field is shown, its positive button
 * gets a DialogClickListener2 built from the same dialog, fields and activity. The handler is
 * installed in onShow because AlertDialog creates its buttons only when it is shown.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final MainActivity activity; public final AlertDialog dialog; public final EditText inputField; public final EditText confirmField;
    public final int mode;
    public DialogShowListener3(int mode,AlertDialog dialog,EditText inputField,EditText confirmField,MainActivity activity){this.mode=mode;this.activity=activity;this.dialog=dialog;this.inputField=inputField;this.confirmField=confirmField;}
    // Replaces the positive button handler so the dialog stays open until the input is accepted.
    @Override public void onShow(DialogInterface shownDialog){switch(mode){
    // The mode is inverted here: show mode 0 installs click mode 1.
    case 0:{ MainActivity activity=this.activity;AlertDialog dialog=this.dialog;dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(1,dialog,inputField,confirmField,activity));} 
    // Any other show mode installs click mode 0.
    break;default:{ MainActivity activity=this.activity;AlertDialog dialog=this.dialog;dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(0,dialog,inputField,confirmField,activity));} 
    }}
}
