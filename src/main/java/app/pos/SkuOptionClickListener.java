/*
 * Handles a tap on a SKU: with no stock it only shows a toast, with no option groups it adds the
 * SKU to the cart at once, and otherwise it opens a dialog to pick options first. The dialog shows
 * a title and a row of check boxes for each option group. Every OptionCheckListener receives both
 * shared maps, the recorded selections and the boxes. The add button runs an OptionsSummaryTask
 * with the groups, selections, dialog, product and SKU, and the cancel button runs a
 * DispatchRunnable holding the dialog.
 */
package app.pos;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SkuOptionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int stock;
    public final JSONObject product;
    public final JSONObject sku;

    public SkuOptionClickListener(MainActivity activity, int stock, JSONObject product, JSONObject sku) {
        this.activity = activity;
        this.stock = stock;
        this.product = product;
        this.sku = sku;
    }

    @Override
    public void onClick(View v) {
        // A stock of zero counts as unavailable, as does any negative value.
        if (stock <= 0) {
            activity.showToast("该规格库存不足，暂不可销售");
            return;
        }

        JSONArray groups = product.optJSONArray("optionGroups");
        if (groups == null || groups.length() == 0) {
            // With no groups there is nothing to choose, so the SKU goes in with an empty option
            // array, an empty string and 0.
            activity.addToCart(sku, new JSONArray(), "", 0);
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = activity.createColumn(0);
        content.setPadding(activity.dpToPx(26), activity.dpToPx(22), activity.dpToPx(26), activity.dpToPx(22));
        content.addView(activity.createLabel(product.optString("name") + " · " + sku.optString("name"), 22,
                MainActivity.COLOR_TEXT, true));
        content.addView(activity.createLabel("请选择配置；限制为 1 项时，点选新选项会自动切换。", 12,
                MainActivity.COLOR_MUTED, false));
        // Selected option ids and check boxes, both keyed by option group id
        final LinkedHashMap<String, HashSet<String>> selected = new LinkedHashMap<>();
        final HashMap<String, LinkedHashMap<String, CheckBox>> boxes = new HashMap<>();

        for (int i = 0; i < groups.length(); i++) {
            final JSONObject group = groups.optJSONObject(i);
            final String groupId = group.optString("id");
            // A missing, zero or negative maxSelections becomes 1, so every group allows at least
            // one choice; a value of 3 stays 3.
            final int max = Math.max(1, group.optInt("maxSelections", 1));
            selected.put(groupId, new HashSet<String>());
            final LinkedHashMap<String, CheckBox> groupBoxes = new LinkedHashMap<>();
            boxes.put(groupId, groupBoxes);
            // For a required group named "Size" with max 1 the title reads "Size *  ·  最多 1 项".
            String title = group.optString("name")
                    + (group.optBoolean("required") ? " *" : "")
                    + "  ·  最多 " + max + " 项";
            TextView groupTitle = activity.createLabel(title, 14, MainActivity.COLOR_TEXT, true);
            LinearLayout.LayoutParams groupParams = MainActivity.createFullWidthParams();
            activity.setMarginsDp(groupParams, 0, 8, 0, 0);
            content.addView(groupTitle, groupParams);
            JSONArray options = group.optJSONArray("options");
            LinearLayout optionRow = new LinearLayout(activity);
            optionRow.setOrientation(LinearLayout.HORIZONTAL);
            if (options != null) {
                for (int j = 0; j < options.length(); j++) {
                    final JSONObject option = options.optJSONObject(j);
                    final String optionId = option.optString("id");
                    CheckBox check = new CheckBox(activity);
                    check.setButtonTintList(ColorStateList.valueOf(MainActivity.COLOR_GREEN));
                    // The price suffix appears only for a positive price; a missing price reads as
                    // NaN, which fails the test, so no suffix is shown.
                    check.setText(option.optString("name")
                            + (option.optDouble("price") > 0
                            ? " +¥" + MainActivity.formatMoney(option.optDouble("price")) : ""));
                    check.setTextColor(MainActivity.COLOR_TEXT);
                    check.setTextSize(13);
                    // Each box is stored under its option id in its group's map, which the
                    // listeners reach through the boxes map.
                    groupBoxes.put(optionId, check);
                    check.setOnCheckedChangeListener(
                            new OptionCheckListener(activity, selected, groupId, max, boxes, optionId, group)
                    );
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    activity.setMarginsDp(params, 0, 0, 16, 0);
                    optionRow.addView(check, params);
                }
            }
            content.addView(optionRow);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons get width 0 and weight 1, so they split the row equally at 48dp high.
        buttons.addView(activity.createActionButton("取消", false, new DispatchRunnable(0, dialog)),
                new LinearLayout.LayoutParams(0, activity.dpToPx(48), 1));
        Button add = activity.createActionButton("加入当前订单", true,
                new OptionsSummaryTask(activity, groups, selected, dialog, product, sku));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(0, activity.dpToPx(48), 1);
        activity.setMarginsDp(addParams, 10, 0, 0, 0);
        buttons.addView(add, addParams);
        LinearLayout.LayoutParams buttonsParams = MainActivity.createFullWidthParams();
        activity.setMarginsDp(buttonsParams, 0, 16, 0, 0);
        content.addView(buttons, buttonsParams);
        // The content sits in a ScrollView so groups with many options can scroll inside the
        // dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog.setContentView(scroll);
        if (dialog.getWindow() != null) {
            FontManager.register(dialog.getWindow().getDecorView());
        }
        dialog.setOnShowListener(new DialogShowListener(activity, dialog, 0));
        dialog.show();
        // getWindow can return null, hence the guard; the white rounded background is applied only
        // after show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(activity.createBadgeDrawable(Color.WHITE, 22, 0, Color.WHITE));
        }
    }
}
