/*
 * Encrypts a catalog snapshot and writes it to the local cache file. The task first checks that
 * the captured session and catalog-sync generations still match the host's, and does nothing if
 * either has moved on. It builds one JSON document with the merchant id, catalog, version and
 * inventory cursor, and encrypts it with AES-GCM using the scope as associated data. It writes an
 * "iv.ciphertext" envelope to a temporary file, swaps that file into place, and then records
 * metadata in the cache's preferences.
 */
package app.pos;

import android.util.Base64;

import app.cache.ActionRequest;

import com.jalvalin.pos.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.crypto.Cipher;

import org.json.JSONObject;

// 加密商品目录并写入本地缓存文件
public final class CatalogSaveTask implements Runnable {
    public final MainActivity host;
    public final long generation;
    public final long epoch;
    public final String scope;
    public final String merchantId;
    public final JSONObject catalog;
    public final String catalogVersion;
    public final String inventoryCursor;

    public CatalogSaveTask(MainActivity host, long generation, long epoch, String scope, String merchantId, JSONObject catalog, String catalogVersion, String inventoryCursor) {
        this.host = host;
        this.generation = generation;
        this.epoch = epoch;
        this.scope = scope;
        this.merchantId = merchantId;
        this.catalog = catalog;
        this.catalogVersion = catalogVersion;
        this.inventoryCursor = inventoryCursor;
    }

    @Override
    public final void run() {
        MainActivity host = this.host;
        long generation = this.generation;
        long epoch = this.epoch;
        String scope = this.scope;
        String merchantId = this.merchantId;
        JSONObject catalog = this.catalog;
        String catalogVersion = this.catalogVersion;
        String inventoryCursor = this.inventoryCursor;
        // Drops stale writes. For example, if this save was captured at epoch 5 and a newer sync
        // has moved catalogSyncGeneration to 6, it returns, so an older catalog never overwrites a
        // newer one.
        if (generation != host.sessionGeneration || epoch != host.catalogSyncGeneration) return;
        ActionRequest cache = host.actionRequest;
        try {
            String plaintext = new JSONObject().put("merchantId", merchantId).put("catalog", catalog).put("catalogVersion", catalogVersion).put("inventoryCursor", inventoryCursor).toString();
            // The limit is 6 MiB (6 × 1024 × 1024 bytes), counted on the UTF-8 encoding rather
            // than on character count; an oversized catalog clears the cache instead of being
            // written.
            if (plaintext.getBytes(StandardCharsets.UTF_8).length > 6291456) {
                cache.evict();
            } else {
                Cipher encrypt = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 1 is Cipher.ENCRYPT_MODE. No IV is supplied, so the provider picks one, and
                // it is read back with getIV for the envelope.
                encrypt.init(1, ActionRequest.secretKey());
                // The scope is bound as associated data, so decrypting with a different scope
                // fails the GCM tag check instead of returning another scope's catalog.
                encrypt.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
                // NO_WRAP keeps both parts on one line with no newlines, so a reader can split on
                // the single "." between IV and ciphertext.
                String envelope = Base64.encodeToString(encrypt.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(encrypt.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                File target = cache.cacheFile;
                // The temp file sits in the same directory as the target, which lets renameTo
                // replace it in one step; Files.move with REPLACE_EXISTING is the fallback when
                // rename reports failure.
                File temp = new File(target.getParentFile(), "catalog-v1.tmp");
                Files.write(temp.toPath(), envelope.getBytes(StandardCharsets.UTF_8));
                if (!temp.renameTo(target)) {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The metadata is written only after the file is in place, and the scope is stored
                // as a hash rather than in raw form.
                cache.prefs.edit().putString("scope", ActionRequest.scopeHash(scope)).putString("catalogVersion", catalogVersion).putString("inventoryCursor", inventoryCursor).putLong("savedAt", System.currentTimeMillis()).apply();
            }
        } catch (Exception cacheError) {
            // Any failure, whether JSON, cipher, or IO, goes through evict, and the prefs
            // are left untouched.
            cache.evict();
        }
    }
}
