/*
 * Runs the in-app update flow: it asks the server for a newer package, tracks status and progress
 * for the UI, and opens the system installer for a downloaded, verified package. checkForUpdate
 * sets checking and sends a request answered through ValidatedJsonCallback. UpdateDownloader then
 * downloads on a background thread, calls verifyApk and posts results back to the UI thread, for
 * example into showFailure. A validated update description is stored in SharedPreferences along
 * with the server URL, and the constructor restores it. paused and connection are volatile because
 * the download thread reads them.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.common.ValidatedJsonCallback;

import com.jalvalin.pos.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
    public final SharedPreferences prefs;
    public final ApiClient apiClient;
    public final CheckoutStatusMessages installBlockReason;
    public final MainActivity activity;
    /**
     * A single worker thread, so update jobs submitted here run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final int UPDATE_CHECKING = 3;
    public volatile HttpURLConnection connection;
    public volatile boolean paused;

    private static final int UPDATE_AVAILABLE = 2;
    private static final int UPDATE_FAILURE_KEEP = 6;
    private static final int UPDATE_FAILURE_CLEAR = 8;

    public MainActionTask onStateChanged;
    /**
     * Start time of the last check in ms, used to limit automatic, non-silent checks to one per 15
     * minutes.
     */
    public long lastCheckTime;
    public long deferUntil;
    public JSONObject savedUpdate;
    public JSONObject updateInfo;
    public File apkFile;
    /**
     * Values used here: 1 initially, 2 once a validated update is known, 3 while checking, 6 for a
     * failure with a downloaded package kept, and 8 for a failure without one.
     */
    public int status = 1;
    public int progress = -1;
    public String statusMessage = "";
    public boolean awaitingInstallPermission;
    public boolean checking;
    public AlertDialog dialog;
    public boolean updateReady;

    /**
     * Renders each byte as two lowercase hex digits; %02x formats a negative Byte as unsigned, so
     * -1 becomes "ff", and a 32-byte SHA-256 digest yields 64 characters.
     */
    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();

        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    /**
     * On API 28+ the APK content signers come from signingInfo, and on older versions from the
     * legacy signatures array. No signer, a missing array or several signers all throw, so a
     * multi-signer package can never pass verifyApk.
     */
    public static String signatureSha256(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures;

        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = info.signingInfo;
            signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;

        if (signatures == null || signatures.length != 1) {
            throw new IllegalStateException("无法确认 APK 签名");
        }

        return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Missing keys make getInt/getString throw JSONException. The version code must exceed 53, the
     * value this build also sends in its check query. The URL must equal the fixed path built from
     * that code, for example containing /54/ for 54, and sha256 must be 64 hex digits in either
     * case.
     */
    public static void validateUpdateInfo(JSONObject info) throws JSONException {
        int versionCode = info.getInt("versionCode");
        String apkUrl = info.getString("apkUrl");
        String sha256 = info.getString("sha256");

        if (versionCode <= 53 || !("/downloads/pos/" + versionCode + "/jalvalin-pos.apk").equals(apkUrl)
                || sha256 == null || !sha256.matches("(?i)[a-f0-9]{64}")) {
            throw new IllegalStateException("更新信息无效");
        }
    }

    public AppUpdater(MainActivity activity, ApiClient apiClient,
                      CheckoutStatusMessages installBlockReason) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.installBlockReason = installBlockReason;
        prefs = activity.getSharedPreferences("pos-app-update", Context.MODE_PRIVATE);
        deferUntil = prefs.getLong("deferUntil", 0L);

        // A saved update is loaded only if it was stored for the same server base URL. If parsing
        // or validation fails, the stored entry is removed; the "{}" default fails on the missing
        // versionCode.
        if (apiClient.baseUrl.equals(prefs.getString("server", ""))) {
            try {
                JSONObject info = new JSONObject(
                        prefs.getString("availableUpdate", "{}")
                );

                validateUpdateInfo(info);
                savedUpdate = info;
                status = UPDATE_AVAILABLE;
            } catch (Exception e) {
                prefs.edit().remove("availableUpdate").apply();
            }
        }
    }

    /**
     * The guards run in order. A paused updater ignores the call, and a running check only
     * produces a toast for manual calls. A manual call with a downloaded package installs it
     * instead of checking again. Automatic non-silent calls return if less than 900000 ms have
     * passed since lastCheckTime, so a call 10 minutes after the last check does nothing.
     */
    public final void checkForUpdate(boolean manual, boolean silent) {
        if (paused) return;

        if (checking) {
            if (manual) showToast("正在后台检查或下载更新，请稍候");
            return;
        }

        if (manual && apkFile != null) {
            installUpdate();
            return;
        }

        if (!manual && !silent
                && System.currentTimeMillis() - lastCheckTime < 15 * 60_000) return;

        // checking is set before the request so that overlapping calls take the early return until
        // it is cleared, as showFailure does.
        checking = true;
        lastCheckTime = System.currentTimeMillis();
        status = UPDATE_CHECKING;
        statusMessage = "";
        notifyStateChanged();
        apiClient.get("/api/pos/app-update?versionCode=53",
                new ValidatedJsonCallback(this, manual, 1));
    }

    public final void deferUpdate() {
        // Hides the automatic dialog for 1800000 ms and persists that deadline; the constructor
        // reads it back after a restart.
        deferUntil = System.currentTimeMillis() + 30 * 60_000;
        prefs.edit().putLong("deferUntil", deferUntil).apply();
        notifyStateChanged();
    }

    public final void showFailure(String message, boolean deferRetry) {
        // checking is cleared even while paused so that later checks are not blocked. The toast
        // appears only when deferRetry is true.
        checking = false;
        if (paused) return;
        status = apkFile != null ? UPDATE_FAILURE_KEEP : UPDATE_FAILURE_CLEAR;
        statusMessage = message;
        notifyStateChanged();
        if (deferRetry) showToast(message);
    }

    public final void installUpdate() {
        // While installBlockReason returns a non-empty reason, the file is kept and only the
        // reason is shown.
        if (paused || !updateReady || apkFile == null) return;

        String blockReason = installBlockReason.get();

        if (!blockReason.isEmpty()) {
            notifyStateChanged();
            showToast("更新已下载；" + blockReason);
            return;
        }

        // If the file has disappeared from disk, both references are dropped, so a later manual
        // check downloads again instead of trying to install.
        if (!apkFile.isFile()) {
            apkFile = null;
            updateInfo = null;
            showFailure("安装包已被清理，请重新下载", true);
            return;
        }

        try {
            // deferUpdate runs first so that the automatic dialog stays hidden for 30 minutes
            // after the user is sent to the installer or to the permission screen.
            deferUpdate();

            // Without install permission, the unknown-sources settings screen opens and
            // awaitingInstallPermission is set. Nothing is installed yet, and the downloaded file
            // is kept.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                awaitingInstallPermission = true;
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                showToast("请允许本应用安装更新，返回后将继续打开安装确认，无需重新下载");
                return;
            }

            // The authority must match this app's declared FileProvider, because the installer
            // receives a content URI with a read grant rather than a file path.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apkFile);
            // Resident mode is stopped before the installer takes over, and the catch restarts it
            // if anything here throws.
            ResidentMode.stopResident(activity, "paused", "正在安装更新，返回收银后继续接单");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            ResidentMode.startIfEnabled(activity);
            showToast("无法打开安装界面，请从设置中重试");
        }
    }

    public final void notifyStateChanged() {
        // Posts a DispatchTask to the UI thread, so this can be called from the download thread.
        activity.runOnUiThread(new DispatchTask(this, 0));
    }

    public final void maybeShowDialog() {
        // An update counts as forced when updateType is "force" or minSupportedVersionCode exceeds
        // 53.
        boolean forced = updateInfo != null
                && ("force".equals(updateInfo.optString("updateType"))
                || 53 < updateInfo.optInt("minSupportedVersionCode", 0));

        if (paused) return;

        boolean installAllowed = installBlockReason.get().isEmpty();

        // The install dialog is only raised on its own for mandatory updates
        if (forced
                && updateReady
                && installAllowed
                && apkFile != null
                && !checking
                && dialog == null
                && System.currentTimeMillis() >= deferUntil) {
            if (!installBlockReason.get().isEmpty()) {
                notifyStateChanged();
            } else if (System.currentTimeMillis() >= deferUntil) {
                boolean mandatory = "force".equals(updateInfo.optString("updateType"))
                        || 53 < updateInfo.optInt("minSupportedVersionCode", 0);
                // The dialog is cancelable and gets a "later" button only when the update is not
                // mandatory. Assigning the dialog field makes the dialog == null check refuse a
                // second one.
                AlertDialog.Builder builder = new FontDialogBuilder(activity)
                        .setTitle((mandatory ? "需要更新收银端 " : "更新已就绪 ")
                                + updateInfo.optString("versionName"))
                        .setMessage(updateInfo.optString("releaseNotes", "本版本包含稳定性改进。")
                                + "\n\n安装包已下载。点击安装后按系统提示确认，安装会关闭收银 App。")
                        .setPositiveButton("安装更新", new ButtonClickListener(this, 0))
                        .setCancelable(!mandatory);
                if (!mandatory) {
                    builder.setNegativeButton("稍后安装", new ButtonClickListener(this, 1));
                }
                dialog = builder.create();
                dialog.setOnCancelListener(new CancelDispatcher(0, this));
                dialog.setOnDismissListener(new DismissDispatcher(0, this));
                dialog.show();
            }
        }
    }

    public final void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Streams the file in 8 KB chunks through SHA-256 and compares the result with the advertised
     * sha256, ignoring case. The parsed archive must carry this app's package name and exactly the
     * advertised version code. Its signer must equal the installed app's signer, and also
     * signingCertificateSha256 when that value is non-empty. Any mismatch throws
     * IllegalStateException.
     */
    public final void verifyApk(File file, JSONObject info) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;

            while ((read = input.read(buffer)) != -1) {
                sha256.update(buffer, 0, read);
            }
        }

        String digest = toHex(sha256.digest());

        if (!digest.equalsIgnoreCase(info.getString("sha256"))) {
            throw new IllegalStateException("安装包校验失败");
        }

        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;

        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);

        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || (Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode()
                : archive.versionCode) != info.getInt("versionCode")) {
            throw new IllegalStateException("安装包身份或版本不匹配");
        }

        String sigApk = signatureSha256(archive);
        String sigInstalled = signatureSha256(pm.getPackageInfo(activity.getPackageName(), flags));
        String sigExpected = info.optString("signingCertificateSha256");

        if (!sigApk.equalsIgnoreCase(sigInstalled)
                || (!sigExpected.isEmpty() && !sigApk.equalsIgnoreCase(sigExpected))) {
            throw new IllegalStateException("签名不一致，不能覆盖安装，请联系管理员完成首次换装");
        }
    }
}
