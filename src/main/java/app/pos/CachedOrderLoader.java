/*
 * Runs off the main thread to turn an encrypted local cache entry into a catalog snapshot, then
 * posts CatalogApplyTask to the main handler with the server response and the session, generation
 * and sequence values it was given. The cache is passed on only when the lookup for cacheKey
 * returns an entry, the file is within the size limit, decryption and parsing succeed, and its
 * merchantId equals the response's. In every other case the task is still posted, with a null
 * cache.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import app.cache.ActionRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// 后台读取并解密本机缓存；商户不一致时不使用，解密失败时清除缓存。
public final class CachedOrderLoader implements Runnable {
    public final MainActivity activity;
    public final String cacheKey;
    public final JSONObject response;
    public final long session;
    public final long generation;
    public final long sequence;

    public CachedOrderLoader(MainActivity activity, String cacheKey, JSONObject response, long session,
                               long generation, long sequence) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.response = response;
        this.session = session;
        this.generation = generation;
        this.sequence = sequence;
    }

    public final void run() {
        MainActivity host = activity;
        org.json.JSONObject cache = null;
        String merchantId = response.optString("merchantId");
        org.json.JSONObject encrypted = host.actionRequest.lookup(cacheKey);
        if (encrypted != null) {
            java.io.File file = host.actionRequest.cacheFile;
            // 8_388_608 bytes is 8 × 1024 × 1024. A larger file is skipped without being evicted.
            if (file.length() <= 8_388_608L) {
                try {
                    String    envelope = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // The file holds two Base64 parts split at the first dot: the GCM IV, then the
                    // ciphertext with its 128-bit tag. A file with no dot makes parts[1] throw,
                    // and the catch below then evicts the cache.
                    String[] parts = envelope.split("\\.", 2);
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, ActionRequest.secretKey(), new javax.crypto.spec.GCMParameterSpec(128, android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP)));
                    // cacheKey is bound as associated data, so the tag check fails when the file
                    // was sealed under a different key.
                    cipher.updateAAD(cacheKey.getBytes(StandardCharsets.UTF_8));
                    String     json = new String(cipher.doFinal(android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP)), StandardCharsets.UTF_8);
                    org.json.JSONObject parsed = new org.json.JSONObject(json);
                    // A merchant mismatch leaves cache null but keeps the file.
                    if (merchantId.equals(parsed.optString("merchantId"))) {
                        cache = parsed;
                    }
                } catch (Exception cacheFailure) {
                    // Any failure evicts the cache: a bad format, a wrong key, a tag mismatch or
                    // invalid JSON.
                    host.actionRequest.evict();
                }
            }
        }
        host.mainHandler.post(new app.pos.CatalogApplyTask(activity, session, generation, cacheKey, cache, response, sequence));
    }
}
