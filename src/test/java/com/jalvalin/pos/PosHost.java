package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.Store;

/**
 * The Android host for the start and the tests: starts the stand-in backend once, points the app
 * at it (pos.baseUrl), launches MainActivity under Robolectric and lets the app's own threads and
 * main-looper posts run; starts PosResidentService when the app asks for it, as Android would, and
 * plays Android's package manager (PackageManagerStandIn) and its media player (playableSounds).
 */
public final class PosHost {
    public static StandInServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public PosResidentService service;

    private PosHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("pos.baseUrl", server.baseUrl());
        }
        return server;
    }

    /** Launches MainActivity and lets start-up run until the screen settles. */
    public static PosHost launch() throws Exception {
        // Test classes run in more than one sandbox, each with its own stand-in: point the app at this one.
        return launch(server().baseUrl());
    }

    /** Launches MainActivity against the given backend address (e.g. one where nothing answers). */
    public static PosHost launch(String baseUrl) throws Exception {
        System.setProperty("pos.baseUrl", baseUrl);
        // The installed app came from the publisher whose certificate signs the stand-in's packages.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signer(Store.APP_SIGNER);
        // Process-wide singletons: each launch gets its own, as a fresh app process would.
        app.pos.PosPeripheralManager.instance = null;
        PosResidentService.sharedReceiptStore = null;
        PosResidentService.instance = null;
        app.pos.ResidentMode.status = new app.pos.ResidentStatus("paused", "营业接单尚未启动", "", 0, 0, 0, 0, new org.json.JSONArray(), null);
        app.pos.ResidentMode.listeners.clear();
        playableSounds(application);
        // The shown activity's window gets the focus, as Android gives it.
        PosHost host = new PosHost(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
        host.settle();
        return host;
    }

    /** Launches the app, binds it with a fresh device code from the stand-in and logs in with the staff PIN. */
    public static PosHost loggedIn(String pin) throws Exception {
        return loggedIn(server(), pin);
    }

    /** The same against the given stand-in (e.g. one started from another seed). */
    public static PosHost loggedIn(StandInServer backend, String pin) throws Exception {
        PosHost host = launch(backend.baseUrl());
        host.type("6位设备码", backend.store().issueDeviceCode()).click("绑定此设备");
        // The bind reply comes over the network: wait for the PIN pad, then for the shell.
        host.waitFor(() -> host.find("员工登录") != null);
        for (char digit : pin.toCharArray()) host.click(String.valueOf(digit));
        host.waitFor(() -> host.find("点餐") != null);
        return host.settle();
    }

    /** Types into the visible field whose hint is the given text. */
    public PosHost type(String hint, String text) {
        EditText field = field(top(), hint);
        if (field == null) throw new AssertionError("no field hinted \"" + hint + "\" in " + texts());
        field.setText(text);
        return this;
    }

    private static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs main-looper work and waits for the app's background requests, for about a second of quiet. */
    public PosHost settle() throws InterruptedException {
        String last = null;
        for (int quiet = 0, round = 0; quiet < 5 && round < 150; round++) {
            ShadowLooper.idleMainLooper();
            startRequestedServices();
            Thread.sleep(60);
            String now = String.join("\n", texts());
            quiet = now.equals(last) ? quiet + 1 : 0;
            last = now;
        }
        return this;
    }

    /** Runs the main looper until the condition holds (or ten seconds pass); returns the condition. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            ShadowLooper.idleMainLooper();
            startRequestedServices();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper with its clock moving (delayed posts such as the service's polls come due) until the condition holds. */
    public static boolean advance(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Starts the services the app asked for with startService/startForegroundService. */
    public void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!PosResidentService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null || PosResidentService.instance != service) {
                service = Robolectric.buildService(PosResidentService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The visible texts of the activity's window, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** Adds the visible texts under the view, top to bottom. */
    public static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The window on top: the latest dialog while it shows, else the activity's. */
    public View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible texts of the window on top. */
    public List<String> topTexts() {
        List<String> out = new ArrayList<>();
        collect(top(), out);
        return out;
    }

    /** Finds the first visible view whose text is the given text, in the window on top. */
    public View find(String text) {
        return find(top(), text);
    }

    /** The first visible view under the given one whose text is the given text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Measures the grid at the width, puts as many new views in place of its children, measures
     * again and checks that each new view got the width of the one it replaced.
     */
    public static void checkReplacedChildrenSized(ViewGroup grid, int width) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        grid.measure(widthSpec, heightSpec);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) widths.add(grid.getChildAt(i).getLayoutParams().width);
        grid.removeAllViews();
        for (int i = 0; i < widths.size(); i++) grid.addView(new TextView(grid.getContext()));
        grid.measure(widthSpec, heightSpec);
        for (int i = 0; i < widths.size(); i++) assertEquals((int) widths.get(i), grid.getChildAt(i).getLayoutParams().width);
    }

    /** Clicks the view showing the text and lets the app react. */
    public PosHost click(String text) throws InterruptedException {
        View view = find(text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in " + topTexts());
        // The text may sit inside the view that takes the click (a card, a row).
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        return settle();
    }

    static SigningInfo signer(String certificateHex) {
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[]{new Signature(certificateHex)});
        return signer;
    }

    /**
     * Android's package manager (registered in robolectric.properties): it reads a downloaded archive's package name,
     * version and signer from the archive itself. The stand-in backend's packages are no Android archives: they name
     * these in key=value lines (package, versionCode, versionName, signer), which is what is read here.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageManagerStandIn extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            Properties archive = new Properties();
            try (Reader in = Files.newBufferedReader(Path.of(path))) {
                archive.load(in);
            } catch (IOException | RuntimeException e) {
                return null;
            }
            if (archive.getProperty("package") == null) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = archive.getProperty("package");
            info.versionName = archive.getProperty("versionName");
            info.setLongVersionCode(Long.parseLong(archive.getProperty("versionCode", "0")));
            info.signingInfo = signer(archive.getProperty("signer", ""));
            return info;
        }
    }

    /** The device's default notification tone, which the app falls back to. */
    static final int NOTIFICATION_TONE_MILLIS = 1000;

    /**
     * Android's media player plays the app's sound assets (sounds/*.mp3) and the device's notification tone. Robolectric
     * plays a source only when told its length: the assets' lengths are read from their MPEG frames.
     */
    static void playableSounds(Application app) throws IOException {
        Map<DataSource, ShadowMediaPlayer.MediaInfo> sources = new HashMap<>();
        for (String name : app.getAssets().list("sounds")) {
            try (AssetFileDescriptor file = app.getAssets().openFd("sounds/" + name); InputStream in = app.getAssets().open("sounds/" + name)) {
                sources.put(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(mpegMillis(in.readAllBytes()), 0));
            }
        }
        sources.put(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(NOTIFICATION_TONE_MILLIS, 0));
        ShadowMediaPlayer.setMediaInfoProvider(sources::get);
    }

    /** The playing time of an MPEG audio Layer III stream: its frames' samples over their sample rate, frame by frame. */
    static int mpegMillis(byte[] data) {
        int[] mpeg1Kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2Kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        double seconds = 0;
        for (int at = 0; at + 4 <= data.length; ) {
            int header = (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
            int version = header >>> 19 & 3, layer = header >>> 17 & 3, bitrate = header >>> 12 & 15, rate = header >>> 10 & 3;
            if (header >>> 21 != 0x7ff || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) break;
            // Version 3 is MPEG-1 (1152 samples a frame), 2 is MPEG-2 and 0 MPEG-2.5 (576, at a half and a quarter of the rate).
            boolean mpeg1 = version == 3;
            int hz = new int[]{44100, 48000, 32000}[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samples = mpeg1 ? 1152 : 576;
            at += samples / 8 * (mpeg1 ? mpeg1Kbps : mpeg2Kbps)[bitrate] * 1000 / hz + (header >>> 9 & 1);
            seconds += (double) samples / hz;
        }
        return (int) Math.round(seconds * 1000);
    }

    /** Draws the window into a PNG (needs native graphics). */
    public void writePng(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
