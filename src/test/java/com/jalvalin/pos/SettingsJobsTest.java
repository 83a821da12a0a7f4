package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.pos.AppUpdater;
import app.pos.FontManager;
import app.pos.PosPeripheralManager;
import app.pos.ResidentMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.BluetoothStandIns;
import standin.Json;
import standin.StandInServer;
import standin.Store;

/** The settings sections (设置), from the start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /** A fresh process: the peripheral manager is a process-wide singleton (its prefs, printing guard). */
    @Before
    public void freshProcess() {
        PosPeripheralManager.instance = null;
    }

    private static PosHost settings(String section) throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.click("设置");
        if (!section.isEmpty()) host.click(section);
        return host;
    }

    private static boolean shows(PosHost host, String text) {
        return String.join("\n", host.topTexts()).contains(text);
    }

    /** Picks the row of the latest list dialog that starts with the text (ListView rows take no performClick). */
    private static void pick(PosHost host, String prefix) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(prefix)) {
                list.performItemClick(list.getChildAt(i), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    /** Radio buttons toggle in performClick and have no click listener for host.click to reach. */
    private static void check(PosHost host, String text) throws Exception {
        ((CompoundButton) host.find(text)).performClick();
        host.settle();
    }

    /** A stand-in started from stubs/seed.json with its appRelease entry set: the update it offers from the start. */
    private static StandInServer offering(String release) throws Exception {
        Map<String, Object> seed = Json.parseObject(Files.readString(Path.of("stubs/seed.json")));
        seed.put("appRelease", Json.parseObject(release));
        Path file = Files.createTempFile("seed-release", ".json");
        Files.writeString(file, Json.write(seed));
        return StandInServer.start(0, file);
    }

    @Test
    public void updateOfferedAtStartIsDownloadedVerifiedAndOpensTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        StandInServer offering = offering("{\"versionCode\": 54, \"versionName\": \"1.1.52\"}");
        try {
            PosHost host = PosHost.loggedIn(offering, "1234").click("设置");
            assertTrue(shows(host, "当前版本 1.1.51"));
            assertTrue(host.waitFor(() -> shows(host, "新版本 1.1.52 · 安装包已准备好，点击安装更新")));
            host.click("安装更新");
            Intent install = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(new File(host.activity.getExternalFilesDir("Download"), "jalvalin-pos-54.apk").isFile());
        } finally {
            offering.stop();
        }
    }

    @Test
    public void updateInfoAndPackageThatFailTheChecksAreRefused() throws Exception {
        Store store = PosHost.server().store();
        PosHost host = settings("");
        host.click("检查更新");
        assertTrue(host.waitFor(() -> shows(host, "当前已是最新版本")));
        try {
            store.offerAppUpdate(Map.of("versionCode", 54L, "versionName", "1.1.52", "sha256", "not-a-digest"));
            host.click("检查更新");
            assertTrue(host.waitFor(() -> shows(host, "更新信息无效，请重试")));

            String another = AppUpdater.toHex(MessageDigest.getInstance("SHA-256").digest("another package".getBytes(StandardCharsets.UTF_8)));
            store.offerAppUpdate(Map.of("versionCode", 54L, "versionName", "1.1.52", "sha256", another));
            host.click("重试检查");
            assertTrue(host.waitFor(() -> shows(host, "新版本 1.1.52 · 更新准备失败：安装包校验失败，请重试")));
            assertEquals(null, host.activity.appUpdater.apkFile);
        } finally {
            store.offerAppUpdate(null);
        }
    }

    @Test
    public void residentPanelStopsStartsAndOpensTheSystemSettings() throws Exception {
        PosHost host = settings("营业常驻");
        assertTrue(shows(host, "悬浮窗权限：未允许"));
        host.click("停止接单");
        assertTrue(shows(host, "停止营业接单"));
        host.click("停止接单");
        assertTrue(shows(host, "接单已暂停：已停止接单"));
        assertFalse(ResidentMode.isResidentEnabled(host.activity));
        host.click("开启营业常驻");
        assertTrue(ResidentMode.isResidentEnabled(host.activity));
        assertTrue(host.waitFor(() -> PosResidentService.instance != null && shows(host, "停止接单")));
        host.click("重新连接接单服务");

        host.click("显示左上角悬浮栏");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(host.activity).getNextStartedActivity().getAction());
        host.click("检查系统电池与后台运行设置");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
        host.click("开启接单通知");
        assertEquals(1703, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.click("收起并继续接单");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void soundChoiceIsSavedPerBindingAndPreviews() throws Exception {
        PosHost host = settings("声音提醒");
        host.click("选择提示音：系统默认（三角铁 + 来单语音）");
        pick(host, "Glass");
        check(host, "连响 3 声");
        assertTrue(shows(host, "当前：Glass · 连响 3 声"));
        File saved = host.activity.soundChoiceStore.soundFile.getBaseFile();
        JSONObject choice = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("glass", choice.getString("sound"));
        assertEquals(3, choice.getInt("repeats"));

        // The host's media player plays the bundled sound: no failure message.
        host.click("试听来单提示音");
        assertTrue(host.activity.alertSoundPlayer.active);
        assertEquals("", host.activity.alertSoundPlayer.message);
        host.click("停止试听");
        assertFalse(host.activity.alertSoundPlayer.active);
        assertTrue(shows(host, "试听来单提示音"));
    }

    @Test
    public void soundThatCannotPlayFallsBackToTheSystemTone() throws Exception {
        PosHost host = settings("声音提醒");
        // Only the device's notification tone plays; the bundled sounds fail to open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.click("试听来单提示音");
        assertTrue(shows(host, "音频播放失败，本次已使用系统提示声。"));
        assertTrue(host.activity.alertSoundPlayer.active);
        assertTrue(shows(host, "停止试听"));
    }

    @Test
    public void devicesDialogChoosesPrinterPrintsTestAndUploadsDiagnostics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothStandIns.Printer printer = BluetoothStandIns.installPrinter(app, "AY-D58-01", "66:11:22:33:44:55");
        BluetoothStandIns.ScanBox box = BluetoothStandIns.installScanBox(app, "BarCode-SPP", "66:11:22:33:44:66");
        PosHost host = settings("打印与设备");
        host.click("管理收银设备");
        host.click("选择蓝牙打印机\n未选择");
        pick(host, "AY-D58-01");
        host.click("管理收银设备");
        host.click("打印测试小票（不收款）");
        printer.awaitLine("示例商店 · 文字打印测试", 8000);

        host.click("管理收银设备");
        host.click("小票纸宽\n58 mm");
        pick(host, "80 mm");
        host.click("收款后自动打印\n开");
        assertTrue(shows(host, "80 mm") && shows(host, "收款后自动打印\n关"));
        host.click("扫码设备模式\n外接键盘式 HID");
        pick(host, "串口 SPP");
        pick(host, "BarCode-SPP");
        host.click("管理收银设备");
        host.click("测试扫码盒子（不收款）");
        box.send("134567890123456789\r\n");
        assertTrue(host.waitFor(() -> "已收到有效付款码，测试结束，未提交支付".equals(ShadowToast.getTextOfLatestToast())));

        host.click("管理收银设备");
        host.click("采集并上传设备诊断");
        Map<String, Object> roles = (Map<String, Object>) PosHost.server().store().lastDiagnostics().get("roles");
        assertEquals("AY-D58-01", roles.get("printerName"));
        assertEquals("spp", roles.get("scannerMode"));
        host.click("管理收银设备");
        host.click("小票输出方式\n文字模板");
        host.click("图片兼容");
        assertTrue(shows(host, "小票输出方式\n图片兼容"));
    }

    @Test
    public void receiptTemplateSyncsAndReceiptsUseItsLabels() throws Exception {
        BluetoothStandIns.Printer printer = BluetoothStandIns.installPrinter(RuntimeEnvironment.getApplication(), "AY-D58-01", "66:11:22:33:44:55");
        Store store = PosHost.server().store();
        PosHost host = settings("打印与设备");
        try {
            store.saveReceiptLabel("title", "甲乐味 · 顾客联", 4);
            host.click("同步小票模板");
            assertTrue(host.waitFor(() -> shows(host, "当前小票模板：第 4 版") && shows(host, "已同步第 4 版小票模板")));
        } finally {
            store.saveReceiptLabel("title", "甲乐味 · 收银小票", 3);
        }
        host.click("管理收银设备");
        host.click("选择蓝牙打印机\n未选择");
        pick(host, "AY-D58-01");
        // The print the order reprint and the payment success run, with an order as the server gives it.
        JSONObject order = new JSONObject(Json.write(store.orders().get(0)));
        host.activity.peripheralManager.printReceipt(order, host.activity.catalog, false);
        assertTrue(printer.awaitLine("甲乐味 · 顾客联", 8000).contains("商品小计"));
    }

    @Test
    public void interfaceFontSyncsFromTheServerAndShowsItsLicence() throws Exception {
        Store store = PosHost.server().store();
        PosHost host = settings("界面字体");
        try {
            store.setFontTheme("wenkai-gb");
            host.click("同步界面字体");
            assertTrue(host.waitFor(() -> FontManager.currentTypeface != null && shows(host, "当前字体：霞鹜文楷 GB · 已应用")));
        } finally {
            store.setFontTheme("system");
        }
        host.click("查看字体许可");
        assertTrue(shows(host, "字体许可 · SIL OFL 1.1") && shows(host, "SIL Open Font License"));
    }

    @Test
    public void maintenanceShowsStatsClearsImagesAndSavesTheAlertInterval() throws Exception {
        PosHost host = settings("本机维护");
        assertTrue(shows(host, "本机商品索引 7 个规格"));
        host.click("刷新统计");
        File images = host.activity.imageLoader.diskCache.root;
        host.click("清除图片缓存");
        assertEquals("图片缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(images.exists() && images.list().length > 0);
        assertTrue(shows(host, "当前提醒间隔：5 秒"));
        check(host, "15 秒（节省）");
        assertTrue(shows(host, "当前提醒间隔：15 秒"));
        assertEquals(15000L, host.activity.getSharedPreferences("pos-resource-policy", 0).getLong("orderAlertInterval", 0));
        assertNotNull(host.service);
        assertEquals(15000L, host.service.loadAlertInterval());
    }

    @Test
    public void sectionGridLaysOutChildrenThatReplaceTheOldOnes() throws Exception {
        PosHost host = settings("本机维护");
        PosHost.checkReplacedChildrenSized(host.activity.getWindow().getDecorView().findViewWithTag("pos-settings-grid"), 1600);
    }
}
