/*
 * Checks a product's option choices, prices them, then adds the item to the cart. It walks the
 * option groups in order and looks up each group's selected ids in the shared selections map. It
 * stops with a toast if a required group has none. Each group with choices becomes a JSON record
 * and a summary segment, and its price adds to the total. The dialog is dismissed and addToCart
 * called only after every group passes.
 */
package app.pos;

import android.app.Dialog;

import com.jalvalin.pos.MainActivity;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OptionsSummaryTask implements Runnable {

    public final MainActivity activity;
    public final JSONArray options;
    /**
     * The map runs from group id to a Set of selected option ids. It is a raw type, so values are
     * cast when read.
     */
    public final LinkedHashMap selections;
    public final Dialog dialog;
    public final JSONObject orderInfo;

    public OptionsSummaryTask(MainActivity activity, JSONArray options, LinkedHashMap selections, Dialog dialog, JSONObject info, JSONObject orderInfo) {
        this.activity = activity;
        this.options = options;
        this.selections = selections;
        this.dialog = dialog;
        this.orderInfo = orderInfo;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        JSONArray selectedOptions = new JSONArray();
        StringBuilder summary = new StringBuilder();
        double additionalPrice = 0;
        for (int i = 0; i < options.length(); i++) {
            JSONObject group = options.optJSONObject(i);
            String groupId = group.optString("id");
            Set<String> selectedIds = (Set<String>) selections.get(groupId);
            // The first required group with no choice stops the whole run. The dialog stays open
            // and nothing is added to the cart.
            if (group.optBoolean("required") && (selectedIds == null || selectedIds.isEmpty())) {
                activity.showToast("请选择" + group.optString("name"));
                return;
            }
            if (selectedIds != null && !selectedIds.isEmpty()) {
                JSONArray selectedOptionIds = new JSONArray();
                JSONArray selectedOptionNames = new JSONArray();
                double groupPrice = 0;
                JSONArray groupOptions = group.optJSONArray("options");
                // Each selected id is matched against the group's options, in the set's iteration
                // order. An id with no matching option adds nothing.
                for (String selectedId : selectedIds) {
                    for (int k = 0; groupOptions != null && k < groupOptions.length(); k++) {
                        JSONObject option = groupOptions.optJSONObject(k);
                        if (selectedId.equals(option.optString("id"))) {
                            selectedOptionIds.put(selectedId);
                            selectedOptionNames.put(option.optString("name"));
                            // For example, choices priced 2 and 3.5 give a group price of 5.5,
                            // which is also added to additionalPrice below.
                            groupPrice += option.optDouble("price");
                        }
                    }
                }
                SafeJsonObject selected = new SafeJsonObject();
                selected.putObject("groupId", group.optString("id"));
                selected.putObject("groupName", group.optString("name"));
                selected.putObject("optionIds", selectedOptionIds);
                selected.putObject("optionNames", selectedOptionNames);
                selected.putDouble("price", groupPrice);
                selectedOptions.put(selected);
                // For example, groups Size with Large and Extras with A and B give
                // "Size：Large；Extras：A、B". Groups are joined by "；" and names by "、".
                if (summary.length() > 0) summary.append("；");
                summary.append(group.optString("name")).append("：");
                for (int k = 0; k < selectedOptionNames.length(); k++) {
                    if (k > 0) summary.append("、");
                    summary.append(selectedOptionNames.optString(k));
                }
                additionalPrice += groupPrice;
            }
        }
        // The dialog is dismissed before the cart is updated, and only on a fully valid selection.
        this.dialog.dismiss();
        activity.addToCart(orderInfo, selectedOptions, summary.toString(), additionalPrice);
    }
}
