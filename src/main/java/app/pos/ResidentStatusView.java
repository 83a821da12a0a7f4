/*
 * Builds the resident-mode panel: a status text, a toggle button and a column of action buttons
 * that each run a task against the main activity. refreshStatus rewrites the status text and
 * toggle label from ResidentMode.status, the overlay permission, the notification setting and the
 * battery optimization exemption. While attached to a window the view is registered in
 * ResidentMode.listeners through statusListener. It also refreshes once on attach, so changes made
 * while it was detached and unregistered still show.
 */
package app.pos;

import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

public final class ResidentStatusView extends LinearLayout {
    public final TextView statusText;
    public final Button toggleButton;
    public final MainActivity activity;

    /**
     * The same instance is added on attach and removed on detach, so the removal matches the
     * registered listener.
     */
    public final DispatchRunnable statusListener = new DispatchRunnable(6, this);


    /**
     * statusText and toggleButton are created before the refreshStatus call at the end, which
     * writes to both.
     */
    public ResidentStatusView(MainActivity activity, MainActionTask viewPendingOrders, MainActionTask collapseFloating) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setPadding(dp(24), dp(22), dp(24), dp(22));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), UiStyle.DIVIDER);
        setBackground(bg);

        TextView title = createText("营业常驻", 22);
        title.setTypeface(null, Typeface.BOLD);
        addView(title);
        statusText = createText("", 14);
        statusText.setTag("pos-resident-status");
        statusText.setPadding(0, dp(12), 0, dp(8));
        addView(statusText);

        toggleButton = addActionButton("开启营业常驻", new StopReceivingRunnable(this, activity, 0));
        toggleButton.setTag("pos-resident-toggle");
        addActionButton("重新连接接单服务", new StopReceivingRunnable(this, activity, 1));
        addActionButton("显示左上角悬浮栏", new ActivityActionTask(activity, 1));
        addActionButton("开启接单通知", new ActivityActionTask(activity, 2));
        addActionButton("检查系统电池与后台运行设置", new ActivityActionTask(activity, 3));
        // The Honor hint and its settings button appear only when the manufacturer or the brand
        // equals HONOR, ignoring case.
        if ("HONOR".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.BRAND)) {
            TextView honorHint = createText("荣耀平板：在系统设置中搜索“应用启动管理”，将示例应用改为手动管理并允许后台活动；同时开启“休眠时始终保持网络连接”。菜单名称以本机 MagicOS 版本为准。", 13);
            honorHint.setPadding(0, dp(12), 0, dp(4));
            addView(honorHint);
            addActionButton("打开系统设置核对荣耀后台权限", new ActivityActionTask(activity, 4));
        }
        addActionButton("查看并确认待处理来单", new PosTaskRunnable(activity, viewPendingOrders, 5));
        addActionButton("收起并继续接单", collapseFloating);
        TextView note = createText("待处理 = 本机已收到、尚未由店员确认查看的来单。自动打印不清零，也不改变订单履约状态。断线恢复后自动补查；发送结果不确定的小票保留人工核对，避免重复打印。", 12);
        note.setPadding(0, dp(14), 0, 0);
        addView(note);
        refreshStatus();
    }


    /**
     * Adds a full-width, wrap-height button with an 8dp top margin and wraps the runnable in a
     * RunnableClick (mode 7) as its click listener; the button is returned so the constructor can
     * keep the toggle.
     */
    public final Button addActionButton(String text, Runnable runnable) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextSize(14);
        b.setTextColor(UiStyle.TEXT_PRIMARY);
        b.setAllCaps(false);
        b.setMinHeight(dp(48));
        b.setOnClickListener(new RunnableClick(runnable, 7));
        LinearLayout.LayoutParams p = new LayoutParams(-1, -2);
        p.topMargin = dp(8);
        addView(b, p);
        return b;
    }

    /**
     * Converts dp to whole pixels with the screen density, rounded to the nearest pixel; at
     * density 1.5, 22 dp gives 33 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView createText(String value, int size) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(UiStyle.TEXT_PRIMARY);
        return textView;
    }

    public final void refreshStatus() {
        ResidentStatus s = ResidentMode.status;
        boolean notifications = activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
        boolean battery = activity.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(activity.getPackageName());
        // Pending orders are counted as the length of s.orders, followed by the print counts and
        // permission states; the note line is added only when s.note is not empty.
        statusText.setText(s.summary
                + "\n待处理 " + s.orders.length() + " 单 · 待打印 " + s.pendingPrints + " 张 · 打印需核对 " + s.reviewPrints + " 张"
                + "\n悬浮窗权限：" + (Settings.canDrawOverlays(activity) ? "已允许" : "未允许")
                + " · 接单通知：" + (notifications ? "已允许" : "未允许")
                + "\n电池限制：" + (battery ? "已解除优化限制" : "请核对系统后台运行设置")
                + (s.note.isEmpty() ? "" : "\n" + s.note));
        toggleButton.setText(ResidentMode.isResidentEnabled(activity) ? "停止接单" : "开启营业常驻");
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ResidentMode.listeners.add(statusListener);
        refreshStatus();
    }


    @Override
    public void onDetachedFromWindow() {
        ResidentMode.listeners.remove(statusListener);
        super.onDetachedFromWindow();
    }
}
