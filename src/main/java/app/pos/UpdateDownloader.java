/*
 * Serves two roles chosen by kind. Kind 0 reports a failure through AppUpdater.showFailure on the
 * UI thread, while other kinds fetch, verify and store the update package on a background thread.
 * That path validates the update info and reuses an existing package that still verifies.
 * Otherwise it streams into a .part file, checks the size, verifies the file and renames it.
 * Success posts a DeferredAction2 and any exception posts a kind-0 instance, both on the UI
 * thread.
 */
package app.pos;

import app.common.ValidatedJsonCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateDownloader implements Runnable {
    /**
     * For kind 0, target is the AppUpdater and payload the exception; otherwise target is the
     * ValidatedJsonCallback and payload the update JSON.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean manual;

    public UpdateDownloader(int kind, Object target, Object payload, boolean manual) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.manual = manual;
    }

    // kind 0 reports a failure on the UI thread; any other kind downloads and verifies the update package
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppUpdater updater = (AppUpdater) target;
                updater.showFailure("更新准备失败：" + ((Exception) payload).getMessage(), manual);
                return;
            }
            default: {
                ValidatedJsonCallback callback = (ValidatedJsonCallback) target;
                JSONObject info = (JSONObject) payload;
                AppUpdater updater = callback.owner;
                File partFile = null;
                try {
                    int versionCode = info.getInt("versionCode");
                    String apkUrl = info.getString("apkUrl");
                    AppUpdater.validateUpdateInfo(info);
                    // The app-specific external directory is preferred; when it is null, a folder
                    // in internal storage is used.
                    File downloadDir = updater.activity.getExternalFilesDir("Download");
                    if (downloadDir == null) {
                        downloadDir = new File(updater.activity.getFilesDir(), "Download");
                    }
                    if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                        throw new IllegalStateException("无法创建下载目录");
                    }
                    // Naming by version code keeps packages of different versions apart and lets a
                    // later run find a finished download.
                    File targetFile = new File(downloadDir, "jalvalin-pos-" + versionCode + ".apk");

                    // A previously downloaded package is reused only if it still verifies
                    if (targetFile.exists()) {
                        try {
                            updater.activity.runOnUiThread(new ResizeTask(updater, 5, -1));
                            updater.verifyApk(targetFile, info);
                        } catch (Exception e) {
                            // An existing file that fails verification is deleted so that the code
                            // below downloads it again; if the delete fails, the run aborts.
                            if (!targetFile.delete()) {
                                throw new IllegalStateException("无法清理无效安装包");
                            }
                        }
                    }

                    if (!targetFile.exists()) {
                        updater.activity.runOnUiThread(new ResizeTask(updater, 4, -1));
                        // Bytes go to a .part file first, so the final name only ever holds a
                        // package that passed verifyApk.
                        partFile = new File(downloadDir, targetFile.getName() + ".part");
                        // The URL is the server base plus the validated fixed path. Redirects are
                        // not followed, so any non-200 reply, including a 3xx, aborts. Storing the
                        // connection on the updater lets the finally block disconnect it.
                        updater.connection = (HttpURLConnection) new URL(updater.apiClient.baseUrl + apkUrl)
                                .openConnection();
                        updater.connection.setUseCaches(false);
                        updater.connection.setInstanceFollowRedirects(false);
                        updater.connection.setConnectTimeout(15000);
                        updater.connection.setReadTimeout(45000);
                        if (updater.connection.getResponseCode() != 200) {
                            throw new IllegalStateException("安装包下载失败（"
                                    + updater.connection.getResponseCode() + "）");
                        }
                        long expectedSize = info.optLong("sizeBytes", 0L);
                        long total = 0L;
                        try (InputStream input = updater.connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(partFile)) {
                            byte[] buffer = new byte[8192];
                            long lastUpdate = 0L;
                            int lastPercent = -2;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // paused is checked on every chunk, so pausing aborts the download
                                // within one read.
                                if (updater.paused || Thread.currentThread().isInterrupted()) {
                                    throw new IllegalStateException("下载已暂停");
                                }
                                total += read;
                                // The hard cap is 157286400 bytes (150 MiB); with a known
                                // sizeBytes, any byte beyond that size also aborts.
                                if (total > 157286400L || expectedSize > 0L && total > expectedSize) {
                                    throw new IllegalStateException("安装包大小异常");
                                }
                                output.write(buffer, 0, read);
                                // For example, 5,000,000 of 20,000,000 bytes gives 25, and an
                                // unknown size gives -1. Because lastPercent starts at -2 and
                                // lastUpdate at 0, the first chunk is always reported.
                                int percent = expectedSize > 0L
                                        ? (int) Math.min(100L, total * 100L / expectedSize)
                                        : -1;
                                long now = System.currentTimeMillis();
                                // Progress is pushed to the UI at most every 250 ms
                                if (percent != lastPercent && now - lastUpdate >= 250L) {
                                    updater.activity.runOnUiThread(new ResizeTask(updater, 4, percent));
                                    lastPercent = percent;
                                    lastUpdate = now;
                                }
                            }
                        }
                        // A stream shorter than the advertised size is rejected; with an unknown
                        // size this check is skipped and only the hash in verifyApk applies.
                        if (expectedSize > 0L && total != expectedSize) {
                            throw new IllegalStateException("安装包下载不完整");
                        }
                        updater.activity.runOnUiThread(new ResizeTask(updater, 5, 100));
                        updater.verifyApk(partFile, info);
                        if (!partFile.renameTo(targetFile)) {
                            throw new IllegalStateException("无法保存安装包");
                        }
                    }

                    updater.activity.runOnUiThread(new DeferredAction2(updater, targetFile, info, manual));
                } catch (Exception e) {
                    // manual is passed on as deferRetry, so only manual checks get a failure
                    // toast.
                    updater.activity.runOnUiThread(new UpdateDownloader(0, updater, e, manual));
                } finally {
                    // A leftover .part file is removed after a failure; after a successful rename
                    // it no longer exists. The shared connection is cleared before it is
                    // disconnected.
                    if (partFile != null && partFile.exists()) {
                        partFile.delete();
                    }
                    HttpURLConnection connection = updater.connection;
                    updater.connection = null;
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }
}
