/*
 * Click handler for the member login dialog, reused for two kinds of button chosen by mode.
 */
package app.pos;

import android.view.View;

public final class ButtonClickListener2 implements View.OnClickListener { public final MemberLoginDialog dialog; public final String text;
    public final int mode;
    public ButtonClickListener2(MemberLoginDialog dialog, String text, int mode){this.mode=mode;this.dialog=dialog;this.text=text;}
    @Override public void onClick(View view) { switch(mode){
    // Mode 0 switches the dialog mode to the text, skipped while busy; other modes pass the text
    // to insertText.
    case 0:if(!dialog.busy) dialog.setMode(text);break;default:dialog.insertText(text);break;}}
}
