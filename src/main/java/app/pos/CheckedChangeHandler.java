package app.pos;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.jalvalin.pos.MainActivity;

/**
 * Settings radio groups. Kind 0 saves the ring count (one or three rings) with the current sound;
 * kind 1 saves the new-order check interval carried in the checked option's tag.
 */
public final class CheckedChangeHandler implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int kind;

    public CheckedChangeHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Checks made while the panel redraws itself are not user choices.
                if (activity.ignoreRadioChanges) return;
                activity.saveNotificationSound(activity.soundChoiceStore.soundChoice, checkedId == activity.tripleRingId ? 3 : 1);
                return;
            default: {
                View option = group.findViewById(checkedId);
                if (option == null) return;
                long interval = (Long) option.getTag();
                // Read back by MainActivity.getOrderAlertInterval and the resident service's
                // loadAlertInterval on their next schedule.
                activity.getSharedPreferences("pos-resource-policy", Context.MODE_PRIVATE).edit().putLong("orderAlertInterval", interval).apply();
                activity.refreshPollIntervalStatus();
                return;
            }
        }
    }
}
