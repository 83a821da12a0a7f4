package com.jalvalin.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import support.BusinessSettingsPanel;
import support.CacheAction;
import app.pos.CheckedChangeHandler;
import app.pos.DispatchRunnable;
import support.FloatingPanel;
import app.pos.ImageLoader;
import app.pos.MainActionTask;
import app.pos.ResponsiveGrid;
import app.pos.MainActionRunner;
import app.pos.FontManager;
import app.pos.UiStyle;

public final class MainActivity extends Activity {

    /** Rebuilds the settings page for the given section; unknown keys fall back to "general". */
    public final void showSettingsSection(String section) {
        // Runs only while the settings page exists and is the active tab; in any other state the
        // call does nothing, so a section requested early is not remembered.
        if (contentLayout != null && "settings".equals(activeTab)) {
            LinkedHashMap<String, Button> tabs = settingsTabs;
            String key = section;
            // An unknown section falls back to "general". "general" has no case of its own below,
            // so it shares the default branch.
            if (!tabs.containsKey(section)) {
                key = "general";
            }
            // Re-selecting the shown section is a no-op, but only if content is present. An
            // emptied container is always rebuilt, even for the same key.
            if (key.equals(settingsSection) && contentLayout.getChildCount() > 0) {
                return;
            }
            // The preview is stopped here, while its views still exist. Staying on "sound" lets a
            // running preview continue.
            if (!"sound".equals(key) && previewPlaying) {
                stopAlertPreview();
            }
            // activeSection is updated before the reset and the view removal, so both run with the
            // new section already current.
            settingsSection = key;
            resetSettingsState();
            contentLayout.removeAllViews();
            int mutedColor = COLOR_MUTED;
            // Every tab is restyled on each call, so exactly one tab looks selected. LinkedHashMap
            // iteration follows insertion order.
            for (Map.Entry<String, Button> entry : tabs.entrySet()) {
                // 1 doubles as Typeface.BOLD and as the stroke width of the selected tab.
                int selected = entry.getKey().equals(key) ? 1 : 0;
                Button tab = entry.getValue();
                tab.setSelected(selected != 0);
                tab.setTextColor(selected != 0 ? COLOR_WARNING : mutedColor);
                tab.setTypeface(tab.getTypeface(), selected);
                // Unselected tabs get a fill of 0, which is fully transparent in ARGB, and a
                // stroke width of 0. Selected tabs get the light tint with a brand-coloured stroke
                // of width 1.
                tab.setBackground(createBadgeDrawable(selected != 0 ? Color.rgb(250, 239, 235) : 0, 12, selected,
                        selected != 0 ? COLOR_WARNING : 0));
                // The suffix is appended only to the selected tab's description, so accessibility
                // services announce which tab is current.
                tab.setContentDescription(new StringBuilder().append(tab.getText())
                        .append(selected != 0 ? "\uff0c\u5f53\u524d\u5206\u7c7b" : "").toString());
            }
            // The title is read from the tab button's own text, so renaming a tab also renames the
            // page heading.
            String title = tabs.get(key).getText().toString();
            String description;
            // The description only depends on the key; the default covers "general" and any other
            // key present in settingsTabs.
            switch (key) {
                case "resources":
                    description = "\u67e5\u770b\u672c\u673a\u7f13\u5b58\u3001\u8bf7\u6c42\u7edf\u8ba1\u4e0e\u65b0\u8ba2\u5355\u63d0\u9192\u95f4\u9694\u3002";
                    break;
                case "business":
                    description = "\u6536\u8d77\u754c\u9762\u540e\u7ee7\u7eed\u63a5\u5355\u3001\u54cd\u94c3\u548c\u81ea\u52a8\u6253\u5370\uff0c\u9690\u85cf\u60ac\u6d6e\u680f\u4e0d\u505c\u6b62\u63a5\u5355\u3002";
                    break;
                case "sound":
                    description = "\u9009\u62e9\u6765\u5355\u97f3\u6548\u3001\u54cd\u94c3\u6b21\u6570\u5e76\u8bd5\u542c\uff0c\u8bbe\u7f6e\u4fdd\u5b58\u5728\u5f53\u524d\u8bbe\u5907\u3002";
                    break;
                case "devices":
                    description = "\u96c6\u4e2d\u7ba1\u7406\u6253\u5370\u673a\u3001\u626b\u7801\u8bbe\u5907\u548c\u95e8\u5e97\u5c0f\u7968\u6a21\u677f\u3002";
                    break;
                case "appearance":
                    description = "\u67e5\u770b\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\u7684\u754c\u9762\u5b57\u4f53\uff0c\u5e76\u540c\u6b65\u5230\u672c\u673a\u3002";
                    break;
                default:
                    description = "\u67e5\u770b\u5f53\u524d\u7248\u672c\u4e0e\u66f4\u65b0\u72b6\u6001\u3002";
                    break;
            }
            int textColor = COLOR_TEXT;
            TextView titleView = createLabel(title, 22, textColor, true);
            // The title and the grid carry fixed tags so other code can find them with
            // findViewWithTag after a rebuild.
            titleView.setTag("pos-settings-section-title");
            LinearLayout.LayoutParams titleParams = createFullWidthParams();
            setMarginsDp(titleParams, 4, 4, 4, 0);
            contentLayout.addView(titleView, titleParams);
            TextView descriptionView = createLabel(description, 13, mutedColor, false);
            LinearLayout.LayoutParams descriptionParams = createFullWidthParams();
            setMarginsDp(descriptionParams, 4, 8, 4, 18);
            contentLayout.addView(descriptionView, descriptionParams);
            ResponsiveGrid grid = new ResponsiveGrid(this, 360);
            grid.setTag("pos-settings-grid");
            int accentColor = COLOR_GREEN;
            int borderColor = COLOR_DIVIDER;
            switch (key) {
                case "resources":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        // -1 is 0xFFFFFFFF, opaque white, as the card fill. The border is 1 wide
                        // in COLOR_BORDER.
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u672c\u673a\u7f13\u5b58\u4e0e\u4e91\u7aef\u8bf7\u6c42", 19, textColor, true));
                        ImageLoader cache = this.imageLoader;
                        // Byte limits are shown in whole megabytes using integer division, which
                        // rounds down. For example, 20971520 bytes shows as 20 and 1572864 as 1; a
                        // limit under 1 MB shows as 0.
                        TextView cacheInfo = createLabel("\u5546\u54c1\u56fe\u7247\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u6309\u670d\u52a1\u5668\u6709\u6548\u671f\u590d\u7528\uff1b\u5185\u5b58\u4e0a\u9650 "
                                + cache.memoryBudget / 1048576 + " MB\uff0c\u78c1\u76d8\u4e0a\u9650 "
                                + cache.diskCache.maxBytes / 1048576L
                                + " MB\u3002\u7f13\u5b58\u4e0d\u542b\u4f1a\u5458\u3001\u4ed8\u6b3e\u7801\u6216\u8ba2\u5355\u6570\u636e\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams cacheInfoParams = createFullWidthParams();
                        setMarginsDp(cacheInfoParams, 0, 8, 0, 0);
                        card.addView(cacheInfo, cacheInfoParams);
                        TextView catalogInfo = createLabel("\u5546\u54c1\u8d44\u6599\u5728\u672c\u673a\u52a0\u5bc6\u4fdd\u5b58\uff08\u4e0a\u9650 8 MB\u3001\u6700\u957f 7 \u5929\uff09\uff0c\u670d\u52a1\u5668\u786e\u8ba4\u5f53\u524d\u5458\u5de5\u4e0e\u8bbe\u5907\u540e\u624d\u8bfb\u53d6\u3002\u5e93\u5b58\u7528\u53d8\u66f4\u6e38\u6807\u540c\u6b65\uff1b\u6210\u4ea4\u4ecd\u7531\u670d\u52a1\u5668\u6838\u5bf9\uff0c\u4e0d\u652f\u6301\u79bb\u7ebf\u6210\u4ea4\u3002\u62a5\u8868\u660e\u7ec6\u4ec5\u5b58\u5f53\u524d\u4f1a\u8bdd\u5185\u5b58\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams catalogInfoParams = createFullWidthParams();
                        setMarginsDp(catalogInfoParams, 0, 8, 0, 0);
                        card.addView(catalogInfo, catalogInfoParams);
                        TextView statsView = createLabel("", 13, textColor, false);
                        // The stats view is filled once here. Both buttons below get this same
                        // view, so their actions can rewrite it in place.
                        refreshCacheText(statsView);
                        LinearLayout.LayoutParams statsParams = createFullWidthParams();
                        setMarginsDp(statsParams, 0, 12, 0, 0);
                        card.addView(statsView, statsParams);
                        LinearLayout actions = new LinearLayout(this);
                        actions.setOrientation(LinearLayout.VERTICAL);
                        actions.addView(createActionButton("\u5237\u65b0\u7edf\u8ba1", false, new CacheAction(this, statsView, 0)),
                                createFullWidthParams());
                        Button clearButton = createActionButton("\u6e05\u9664\u56fe\u7247\u7f13\u5b58", false,
                                new CacheAction(this, statsView, 1));
                        LinearLayout.LayoutParams clearParams = createFullWidthParams();
                        setMarginsDp(clearParams, 0, 8, 0, 0);
                        actions.addView(clearButton, clearParams);
                        LinearLayout.LayoutParams actionsParams = createFullWidthParams();
                        setMarginsDp(actionsParams, 0, 12, 0, 0);
                        card.addView(actions, actionsParams);
                        TextView intervalTitle = createLabel("\u65b0\u8ba2\u5355\u63d0\u9192\u95f4\u9694", 15, textColor, true);
                        LinearLayout.LayoutParams intervalTitleParams = createFullWidthParams();
                        setMarginsDp(intervalTitleParams, 0, 20, 0, 0);
                        card.addView(intervalTitle, intervalTitleParams);
                        // The new status view is stored in the field and attached before
                        // refreshPollIntervalStatus is called. Any earlier pollIntervalStatusView
                        // is already detached by removeAllViews.
                        TextView intervalStatus = pollIntervalStatusView = createLabel("", 12, mutedColor, false);
                        LinearLayout.LayoutParams intervalStatusParams = createFullWidthParams();
                        setMarginsDp(intervalStatusParams, 0, 8, 0, 0);
                        card.addView(intervalStatus, intervalStatusParams);
                        refreshPollIntervalStatus();
                        RadioGroup intervalGroup = new RadioGroup(this);
                        intervalGroup.setOrientation(LinearLayout.VERTICAL);
                        // Intervals are in milliseconds (5 s, 15 s, 30 s) and pair with labels by
                        // index. The loop bound of 3 must match both arrays.
                        long[] intervals = {5000L, 15000L, 30000L};
                        String[] labels = {"5 \u79d2\uff08\u5feb\u901f\uff09", "15 \u79d2\uff08\u8282\u7701\uff09",
                                "30 \u79d2\uff08\u4f4e\u9891\uff09"};
                        for (int index = 0; index < 3; index++) {
                            RadioButton option = new RadioButton(this);
                            // Each option needs a unique id, because RadioGroup tracks the checked
                            // button and keeps options mutually exclusive by id.
                            option.setId(View.generateViewId());
                            option.setText(labels[index]);
                            option.setTextSize(13.0F);
                            // The interval is carried in the option's tag as a Long, not derived
                            // from its position.
                            option.setTag(Long.valueOf(intervals[index]));
                            option.setTextColor(textColor);
                            option.setMinHeight(dpToPx(48));
                            option.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
                            option.setBackground(createBadgeDrawable(COLOR_SURFACE, 12, 1, borderColor));
                            FontManager.applyTypeface(option);
                            UiStyle.setRoundedRipple(option, 12);
                            LinearLayout.LayoutParams optionParams = createFullWidthParams();
                            // Only the first option has no top margin; the rest are spaced 8
                            // apart.
                            setMarginsDp(optionParams, 0, index == 0 ? 0 : 8, 0, 0);
                            intervalGroup.addView(option, optionParams);
                            // If the current interval equals none of the three values, the group
                            // starts with nothing checked.
                            if (intervals[index] == getOrderAlertInterval()) {
                                option.setChecked(true);
                            }
                        }
                        // The listener is attached after the initial check, so restoring the saved
                        // interval does not fire a change callback.
                        intervalGroup.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
                        LinearLayout.LayoutParams intervalGroupParams = createFullWidthParams();
                        setMarginsDp(intervalGroupParams, 0, 8, 0, 0);
                        card.addView(intervalGroup, intervalGroupParams);
                        TextView intervalNote = createLabel("\u95f4\u9694\u8d8a\u957f\uff0c\u8bf7\u6c42\u8d8a\u5c11\uff0c\u63d0\u9192\u7b49\u5f85\u4e5f\u8d8a\u957f\u3002\u8425\u4e1a\u5e38\u9a7b\u5f00\u542f\u65f6\uff0c\u5207\u5230\u540e\u53f0\u7ee7\u7eed\u68c0\u67e5\uff1b\u7f51\u7edc\u6062\u590d\u540e\u8865\u67e5\u6765\u5355\u3002\u5f85\u5904\u7406\u6307\u5c1a\u672a\u786e\u8ba4\u67e5\u770b\u7684\u6765\u5355\uff0c\u6253\u5370\u4e0d\u4f1a\u81ea\u52a8\u6e05\u96f6\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams intervalNoteParams = createFullWidthParams();
                        setMarginsDp(intervalNoteParams, 0, 8, 0, 0);
                        card.addView(intervalNote, intervalNoteParams);
                        grid.addView(card);
                        break;
                    }
                case "business":
                    // The two MainAction callbacks differ only by their int argument, 27 and 28.
                    grid.addView(new BusinessSettingsPanel(this, new MainActionTask(this, 27), new MainActionTask(this, 28)));
                    break;
                case "sound":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u6765\u5355\u63d0\u793a\u97f3", 19, textColor, true));
                        TextView intro = createLabel("\u9009\u62e9\u6765\u5355\u97f3\u6548\u548c\u54cd\u94c3\u6b21\u6570\uff0c\u70b9\u51fb\u8bd5\u542c\u786e\u8ba4\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        TextView soundName = soundNameView = createLabel("", 14, accentColor, true);
                        LinearLayout.LayoutParams soundNameParams = createFullWidthParams();
                        setMarginsDp(soundNameParams, 0, 12, 0, 0);
                        card.addView(soundName, soundNameParams);
                        // This padding replaces whatever createButton set, making the sound
                        // buttons more compact.
                        chooseSoundButton = createActionButton("\u9009\u62e9\u63d0\u793a\u97f3", true, new MainActionRunner(this, 2));
                        chooseSoundButton.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
                        Button chooseButton = chooseSoundButton;
                        LinearLayout.LayoutParams chooseParams = createFullWidthParams();
                        setMarginsDp(chooseParams, 0, 12, 0, 0);
                        card.addView(chooseButton, chooseParams);
                        TextView ringTitle = createLabel("\u54cd\u94c3\u6b21\u6570", 14, textColor, true);
                        LinearLayout.LayoutParams ringTitleParams = createFullWidthParams();
                        setMarginsDp(ringTitleParams, 0, 16, 0, 0);
                        card.addView(ringTitle, ringTitleParams);
                        ringCountGroup = new RadioGroup(this);
                        ringCountGroup.setOrientation(LinearLayout.VERTICAL);
                        // The ids of both ring options are kept in fields so a checked id can
                        // later be matched to one or three rings.
                        RadioButton singleRing = createRadioButton("\u54cd 1 \u58f0");
                        RadioButton tripleRing = createRadioButton("\u8fde\u54cd 3 \u58f0");
                        singleRingId = singleRing.getId();
                        tripleRingId = tripleRing.getId();
                        LinearLayout.LayoutParams singleParams = createFullWidthParams();
                        setMarginsDp(singleParams, 0, 0, 0, 0);
                        ringCountGroup.addView(singleRing, singleParams);
                        LinearLayout.LayoutParams tripleParams = createFullWidthParams();
                        setMarginsDp(tripleParams, 0, 8, 0, 0);
                        ringCountGroup.addView(tripleRing, tripleParams);
                        // Neither ring option is checked when this listener is attached. Any later
                        // check, including one made during refreshSoundSettings, goes through the
                        // listener.
                        ringCountGroup.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
                        RadioGroup ringGroup = ringCountGroup;
                        LinearLayout.LayoutParams ringGroupParams = createFullWidthParams();
                        setMarginsDp(ringGroupParams, 0, 8, 0, 0);
                        card.addView(ringGroup, ringGroupParams);
                        previewSoundButton = createActionButton("\u8bd5\u542c\u6765\u5355\u63d0\u793a\u97f3", false, new MainActionRunner(this, 3));
                        previewSoundButton.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
                        Button previewButton = previewSoundButton;
                        LinearLayout.LayoutParams previewParams = createFullWidthParams();
                        setMarginsDp(previewParams, 0, 12, 0, 0);
                        card.addView(previewButton, previewParams);
                        TextView soundNote = createLabel("\u8bbe\u7f6e\u81ea\u52a8\u4fdd\u5b58\u5728\u5f53\u524d\u6536\u94f6\u8bbe\u5907\uff0c\u91cd\u542f\u6216\u5347\u7ea7\u540e\u4fdd\u7559\u3002\u8fde\u54cd 3 \u58f0\u4f1a\u5b8c\u6574\u64ad\u653e\u6240\u9009\u97f3\u6548\u4e09\u6b21\u3002\u64ad\u653e\u65f6\u8bf7\u6c42\u6682\u505c\u672c\u673a\u97f3\u4e50\uff0c\u7ed3\u675f\u540e\u7531\u97f3\u4e50 App \u6062\u590d\u64ad\u653e\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams soundNoteParams = createFullWidthParams();
                        setMarginsDp(soundNoteParams, 0, 12, 0, 0);
                        card.addView(soundNote, soundNoteParams);
                        TextView soundStatus = soundStatusView = createLabel("", 12, mutedColor, false);
                        LinearLayout.LayoutParams soundStatusParams = createFullWidthParams();
                        setMarginsDp(soundStatusParams, 0, 8, 0, 0);
                        card.addView(soundStatus, soundStatusParams);
                        // Called only after the name, status and ring views are all assigned to
                        // their fields and attached.
                        refreshAlertSoundPanel();
                        grid.addView(card);
                        break;
                    }
                case "devices":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u6253\u5370\u673a\u4e0e\u626b\u7801\u8bbe\u5907", 19, textColor, true));
                        TextView intro = createLabel("\u8fde\u63a5\u84dd\u7259\u5c0f\u7968\u673a\u3001\u9009\u62e9\u626b\u7801\u65b9\u5f0f\uff0c\u6216\u4e0a\u4f20\u8bbe\u5907\u8bca\u65ad\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        Button manageButton = createActionButton("\u7ba1\u7406\u6536\u94f6\u8bbe\u5907", false, new MainActionRunner(this, 12));
                        LinearLayout.LayoutParams manageParams = createFullWidthParams();
                        setMarginsDp(manageParams, 0, 16, 0, 0);
                        card.addView(manageButton, manageParams);
                        grid.addView(card);
                        LinearLayout templateCard = createColumn(0);
                        templateCard.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        templateCard.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        templateCard.addView(createLabel("\u5c0f\u7968\u6a21\u677f", 19, textColor, true));
                        TextView templateIntro = createLabel("\u5728\u5546\u5bb6\u540e\u53f0\u300c\u95e8\u5e97\u4e0e\u7ec4\u7ec7 \u2192 \u5c0f\u7968\u6a21\u677f\u300d\u7f16\u8f91\u5173\u952e\u8bcd\u5e76\u4fdd\u5b58\uff0c\u518d\u5728\u8fd9\u91cc\u540c\u6b65\u3002\u672c\u6b21\u540c\u6b65\u4ec5\u83b7\u53d6\u5f53\u524d\u95e8\u5e97\u7684\u6a21\u677f\uff1b\u6253\u5370\u548c\u91cd\u6253\u4f7f\u7528\u5df2\u540c\u6b65\u7684\u7528\u8bed\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams templateIntroParams = createFullWidthParams();
                        setMarginsDp(templateIntroParams, 0, 8, 0, 0);
                        templateCard.addView(templateIntro, templateIntroParams);
                        // receiptTemplateStatusView and syncReceiptTemplateButton are reassigned
                        // only when this section is built. They keep pointing at detached views
                        // after a switch to another section.
                        TextView templateStatus = receiptTemplateStatusView = createLabel("", 14, textColor, false);
                        LinearLayout.LayoutParams templateStatusParams = createFullWidthParams();
                        setMarginsDp(templateStatusParams, 0, 12, 0, 0);
                        templateCard.addView(templateStatus, templateStatusParams);
                        Button syncButton = syncReceiptTemplateButton = createActionButton("\u540c\u6b65\u5c0f\u7968\u6a21\u677f", true,
                                new MainActionRunner(this, 1));
                        LinearLayout.LayoutParams syncParams = createFullWidthParams();
                        setMarginsDp(syncParams, 0, 16, 0, 0);
                        templateCard.addView(syncButton, syncParams);
                        TextView templateNote = createLabel("\u4ec5\u4fee\u6539\u663e\u793a\u7528\u8bed\uff0c\u4e0d\u6539\u53d8\u8ba2\u5355\u91d1\u989d\u3001\u652f\u4ed8\u65b9\u5f0f\u6216\u4e1a\u52a1\u7c7b\u578b\u3002\u957f\u5173\u952e\u8bcd\u53ef\u80fd\u589e\u52a0\u6362\u884c\u548c\u5c0f\u7968\u957f\u5ea6\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams templateNoteParams = createFullWidthParams();
                        setMarginsDp(templateNoteParams, 0, 12, 0, 0);
                        templateCard.addView(templateNote, templateNoteParams);
                        // The template status is filled after the status view and sync button both
                        // exist.
                        refreshTemplatePanel();
                        grid.addView(templateCard);
                        break;
                    }
                case "appearance":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u95e8\u5e97\u754c\u9762\u5b57\u4f53", 19, textColor, true));
                        TextView intro = createLabel("\u5728\u5546\u5bb6\u540e\u53f0\u9009\u62e9\u5e76\u4fdd\u5b58\u5b57\u4f53\uff0c\u5c0f\u7a0b\u5e8f\u4e0e\u6536\u94f6\u754c\u9762\u5171\u7528\u540c\u4e00\u914d\u7f6e\u3002\u6536\u94f6\u7aef\u8054\u7f51\u65f6\u6bcf 30 \u79d2\u68c0\u67e5\u66f4\u65b0\uff0c\u91cd\u65b0\u8fdb\u5165\u6536\u94f6\u7aef\u65f6\u4e5f\u4f1a\u540c\u6b65\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        // fontStatusView is assigned before refreshFontStatus runs at the end of
                        // this card.
                        TextView fontStatus = fontStatusView = createLabel("", 14, textColor, false);
                        LinearLayout.LayoutParams fontStatusParams = createFullWidthParams();
                        setMarginsDp(fontStatusParams, 0, 12, 0, 0);
                        card.addView(fontStatus, fontStatusParams);
                        Button syncFontButton = createActionButton("\u540c\u6b65\u754c\u9762\u5b57\u4f53", false, new MainActionRunner(this, 10));
                        LinearLayout.LayoutParams syncFontParams = createFullWidthParams();
                        setMarginsDp(syncFontParams, 0, 16, 0, 0);
                        card.addView(syncFontButton, syncFontParams);
                        Button licenseButton = createActionButton("\u67e5\u770b\u5b57\u4f53\u8bb8\u53ef", false, new MainActionRunner(this, 11));
                        LinearLayout.LayoutParams licenseParams = createFullWidthParams();
                        setMarginsDp(licenseParams, 0, 10, 0, 0);
                        card.addView(licenseButton, licenseParams);
                        refreshFontLabel();
                        grid.addView(card);
                        break;
                    }
                default:
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        updateTitleView = createLabel("\u6536\u94f6 App \u66f4\u65b0", 22, textColor, true);
                        card.addView(updateTitleView);
                        // The shown version drops the "-native" suffix. "1.1.51-native" becomes
                        // "1.1.51"; a string without the suffix is shown unchanged.
                        TextView versionView = createLabel("\u5f53\u524d\u7248\u672c " + "1.1.51-native".replace("-native", ""), 13,
                                mutedColor, false);
                        LinearLayout.LayoutParams versionParams = createFullWidthParams();
                        setMarginsDp(versionParams, 0, 8, 0, 0);
                        card.addView(versionView, versionParams);
                        // The status text starts as a loading message. Nothing in this method
                        // replaces it.
                        TextView statusView = updateStatusView = createLabel("\u6b63\u5728\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u2026", 15,
                                accentColor, true);
                        LinearLayout.LayoutParams statusParams = createFullWidthParams();
                        setMarginsDp(statusParams, 0, 18, 0, 0);
                        card.addView(statusView, statusParams);
                        // The horizontal style makes the bar determinate. With a max of 100,
                        // progress values are percentages from 0 to 100.
                        updateProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                        updateProgressBar.setMax(100);
                        ProgressBar progressBar = updateProgressBar;
                        int barHeight = dpToPx(8);
                        // The bar is full width with a fixed 8 dp height, not wrap_content.
                        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
                        setMarginsDp(barParams, 0, 12, 0, 0);
                        card.addView(progressBar, barParams);
                        TextView detailView = updateDetailView = createLabel("", 14, mutedColor, false);
                        LinearLayout.LayoutParams detailParams = createFullWidthParams();
                        setMarginsDp(detailParams, 0, 14, 0, 0);
                        card.addView(detailView, detailParams);
                        // checkUpdateButton and the other update fields are replaced on every
                        // rebuild of this section.
                        Button checkButton = checkUpdateButton = createActionButton("\u68c0\u67e5\u66f4\u65b0", true, new MainActionRunner(this, 0));
                        LinearLayout.LayoutParams checkParams = createFullWidthParams();
                        setMarginsDp(checkParams, 0, 20, 0, 0);
                        card.addView(checkButton, checkParams);
                        TextView updateNote = createLabel("\u53d1\u73b0\u65b0\u7248\u672c \u2192 \u4e0b\u8f7d\u5e76\u6821\u9a8c \u2192 \u6309\u7cfb\u7edf\u63d0\u793a\u5b89\u88c5\n\u4e0b\u8f7d\u65f6\u53ef\u7ee7\u7eed\u6536\u94f6\uff0c\u5b89\u88c5\u524d\u8bf7\u5b8c\u6210\u5f53\u524d\u4ea4\u6613\u3001\u6253\u5370\u548c\u5e93\u5b58\u4fdd\u5b58\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams updateNoteParams = createFullWidthParams();
                        setMarginsDp(updateNoteParams, 0, 14, 0, 0);
                        card.addView(updateNote, updateNoteParams);
                        grid.addView(card);
                        break;
                    }
            }
            // The grid is added last, so it sits below the title and description.
            contentLayout.addView(grid, createFullWidthParams());
            // Scrolls back to the top, so a new section does not open at the previous section's
            // scroll offset.
            contentScroll.scrollTo(0, 0);
            FloatingPanel panel = floatingPanel;
            if (panel != null) {
                // The floating panel refresh is posted rather than run directly, so it executes on
                // the panel view's UI queue after the current work. It is skipped when there is no
                // panel.
                DispatchRunnable refresh = new DispatchRunnable(7, panel);
                panel.view.post(refresh);
            }
            // Runs last, once the section, tabs and content are all in their final state.
            refreshChrome();
        }
    }
}
