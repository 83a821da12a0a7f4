/*
 * Handles a dialog click according to an action code. Code 0 saves the notification sound at index
 * which in NotificationSounds.SOUND_IDS, using the store's current repeat count, and closes the
 * dialog. Any other code discards the stock draft under key and refreshes that key's shelf-life
 * label.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

public final class DialogClickListener3
        implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String key;

    public DialogClickListener3(MainActivity activity, String key, int action) {
        this.action = action;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            default: {
                MainActivity activity = this.activity;
                activity.stockDrafts.remove(this.key);
                activity.updateShelfLifeLabel(this.key);
                return;
            }
            case 0:
        }
        MainActivity activity = this.activity;
        String currentKey = activity.soundChoiceStore.choiceKey;
        // If soundChoiceStore.choiceKey has changed since the dialog opened, the pick is ignored
        // and the dialog just closes.
        if (!this.key.equals(currentKey)) {
            dialog.dismiss();
            return;
        }
        // which is used directly as a list index, so the dialog's items must line up one-to-one
        // with SOUND_IDS.
        activity.saveNotificationSound((String) NotificationSounds.SOUND_IDS.get(which), activity.soundChoiceStore.repeatCount);
        dialog.dismiss();
    }
}
