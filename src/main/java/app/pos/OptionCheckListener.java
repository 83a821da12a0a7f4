/*
 * Enforces a per-group selection limit for option check boxes and keeps a shared set of selected
 * option keys per group in step with the boxes. Each listener carries one option key, and the
 * selections and checkBoxes maps are looked up by groupKey. A limit of 1 behaves like radio
 * buttons, while a larger limit refuses an extra check with a toast built from the group's name
 * and the limit.
 */
package app.pos;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvalin.pos.MainActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final LinkedHashMap selections;
    public final String groupKey;
    public final int maxSelect;
    public final HashMap checkBoxes;
    public final String optionKey;
    public final JSONObject group;

    public OptionCheckListener(MainActivity activity, LinkedHashMap selections, String groupKey, int maxSelect, HashMap checkBoxes, String optionKey, JSONObject group) {
        this.activity = activity;
        this.selections = selections;
        this.groupKey = groupKey;
        this.maxSelect = maxSelect;
        this.checkBoxes = checkBoxes;
        this.optionKey = optionKey;
        this.group = group;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The set for the group is shared and is changed in place, so every listener of the group
        // sees the same selection.
        Set selected = (Set) this.selections.get(this.groupKey);
        if (isChecked) {
            if (this.maxSelect == 1) {
                // Single choice: uncheck every other option of the group
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.checkBoxes.get(this.groupKey)).entrySet()) {
                    if (!((String) entry.getKey()).equals(this.optionKey)) {
                        ((CheckBox) entry.getValue()).setChecked(false);
                    }
                }
                // Clearing leaves only this option selected, even if the set held keys whose boxes
                // no longer reflect them.
                selected.clear();
            } else if (selected.size() >= this.maxSelect) {
                compoundButton.setChecked(false);
                this.activity.showToast(this.group.optString("name") + "\u6700\u591a\u9009\u62e9 " + this.maxSelect + " \u9879");
                return;
            }
            selected.add(this.optionKey);
        } else {
            selected.remove(this.optionKey);
        }
    }
}
