/*
 * Handles taps on a member entry, with mode choosing the action: mode 0 opens MainActivity's batch
 * dialog for the member's id, and other modes log the member in through the login dialog's
 * MainScheduler listener.
 */
package app.pos;

import android.view.View;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

public final class MemberClickListener implements View.OnClickListener {
    public final Object target;
    public final JSONObject member;
    public final int mode;

    public MemberClickListener(Object obj, JSONObject jSONObject, int i) {
        this.mode = i;
        this.target = obj;
        this.member = jSONObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        JSONObject jSONObject = this.member;
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.getClass();
                mainActivity.showBatchDialog(jSONObject.optString("id"));
                return;
            default:
                MemberLoginDialog memberLoginDialog = (MemberLoginDialog) obj;
                // Taps are ignored while the dialog's busy flag is set or no listener is attached,
                // so repeated taps during that time do nothing.
                if (memberLoginDialog.busy || memberLoginDialog.listener == null) {
                    return;
                }
                MainScheduler mainScheduler = memberLoginDialog.listener;
                MainActivity.onMemberLoggedIn(mainScheduler.activity, jSONObject, memberLoginDialog);
                return;
        }
    }
}
