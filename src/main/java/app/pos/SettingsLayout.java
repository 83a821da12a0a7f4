/*
 * Arranges settings navigation and content either side by side or stacked, depending on the
 * available width. All layout parameter objects are made once in the constructor; onMeasure only
 * swaps them in and moves sectionList between a vertical and a horizontal scroll container, both
 * kept in navigationFrame with one hidden. The switch runs only when the narrow state changes, so
 * ordinary measure passes go straight to LinearLayout.
 */
package app.pos;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvalin.pos.MainActivity;

/** Settings page: section list as a left rail from 680dp wide, as a horizontal strip above the content when narrower. */
public final class SettingsLayout extends LinearLayout {
    public final LinearLayout sectionList;
    public final ScrollView contentScroll;
    public final FrameLayout navigationFrame;
    public final ScrollView navScroll;
    public final HorizontalScrollView navHorizontalScroll;
    public final FrameLayout.LayoutParams scrollParams;
    public final FrameLayout.LayoutParams horizontalScrollParams;
    public final LinearLayout.LayoutParams sideNavParams;
    public final LinearLayout.LayoutParams bottomNavParams;
    public final LinearLayout.LayoutParams sideContentParams;
    public final LinearLayout.LayoutParams bottomContentParams;
    /**
     * One entry per section child, indexed by position; sectionList must already hold all its
     * children when the constructor runs, since onMeasure looks params up by index.
     */
    public final LinearLayout.LayoutParams[] stackedSectionParams;
    public final LinearLayout.LayoutParams[] rowSectionParams;
    /**
     * Null until the first measure, which forces the first arrangement to be applied whatever the
     * width.
     */
    public Boolean narrow;

    public SettingsLayout(MainActivity activity, LinearLayout sectionList, ScrollView contentScroll) {
        super(activity); this.sectionList = sectionList; this.contentScroll = contentScroll;
        setTag("pos-settings-layout"); setPadding(dp(8), dp(8), dp(8), dp(8));
        navigationFrame = new FrameLayout(activity); navigationFrame.setTag("pos-settings-navigation");
        navScroll = new ScrollView(activity); navScroll.setFillViewport(true);
        navHorizontalScroll = new HorizontalScrollView(activity); navHorizontalScroll.setHorizontalScrollBarEnabled(false);
        scrollParams = new FrameLayout.LayoutParams(-1, -2);
        horizontalScrollParams = new FrameLayout.LayoutParams(-2, -2);
        // Both scroll containers are added once and never removed; only their visibility changes
        // while sectionList moves between them.
        navigationFrame.addView(navScroll, new FrameLayout.LayoutParams(-1, -1));
        navigationFrame.addView(navHorizontalScroll, new FrameLayout.LayoutParams(-1, -2));
        sideNavParams = new LinearLayout.LayoutParams(dp(188), -1);
        sideNavParams.setMargins(0, 0, dp(12), 0);
        bottomNavParams = new LinearLayout.LayoutParams(-1, -2); bottomNavParams.setMargins(0, 0, 0, dp(12));
        // Weight 1 with a zero size on the main axis lets contentScroll take the space left after
        // navigation in either orientation.
        sideContentParams = new LinearLayout.LayoutParams(0, -1, 1); bottomContentParams = new LinearLayout.LayoutParams(-1, 0, 1);
        stackedSectionParams = new LinearLayout.LayoutParams[sectionList.getChildCount()];
        rowSectionParams = new LinearLayout.LayoutParams[sectionList.getChildCount()];
        for (int i = 0; i < sectionList.getChildCount(); i++) {
            // Stacked sections get an 8dp gap above each but the first; row sections are 156dp
            // wide with an 8dp gap after each but the last.
            stackedSectionParams[i] = new LinearLayout.LayoutParams(-1, -2); stackedSectionParams[i].setMargins(0, i > 0 ? dp(8) : 0, 0, 0);
            rowSectionParams[i] = new LinearLayout.LayoutParams(dp(156), -2); rowSectionParams[i].setMargins(0, 0, i < sectionList.getChildCount() - 1 ? dp(8) : 0, 0);
        }
        addView(navigationFrame); addView(contentScroll);
    }

    public final int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override
    public final void onMeasure(int wi, int hi) {
        // With density 2 the threshold is 1360px; a 1200px width less 16dp padding (32px) gives
        // 1168, so the stacked layout is used.
        boolean n = MeasureSpec.getSize(wi) - getPaddingLeft() - getPaddingRight() < dp(680);
        if (narrow == null || narrow.booleanValue() != n) {
            // sectionList is detached first because a view that has a parent cannot be added to
            // another; addView would throw IllegalStateException.
            narrow = n; if (sectionList.getParent() instanceof ViewGroup g) g.removeView(sectionList);
            setOrientation(n ? VERTICAL : HORIZONTAL); sectionList.setOrientation(n ? HORIZONTAL : VERTICAL);
            sectionList.setPadding(dp(8), dp(8), dp(8), dp(8));
            for (int i = 0; i < sectionList.getChildCount(); i++) sectionList.getChildAt(i)
                    .setLayoutParams(n ? rowSectionParams[i] : stackedSectionParams[i]);
            navigationFrame.setLayoutParams(n ? bottomNavParams : sideNavParams);
            LinearLayout.LayoutParams content = n ? bottomContentParams : sideContentParams;
            contentScroll.setLayoutParams(content); navScroll.setVisibility(n ? GONE : VISIBLE);
            navHorizontalScroll.setVisibility(n ? VISIBLE : GONE);
            if (n) navHorizontalScroll.addView(sectionList, horizontalScrollParams);
            else navScroll.addView(sectionList, scrollParams);
            // DispatchRunnable kind 7 is queued on sectionList, so it runs after this measure pass
            // rather than during it.
            sectionList.post(new DispatchRunnable(7, this));
        }
        super.onMeasure(wi, hi);
    }
}
