package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.pos.DiskImageCache;

import com.jalvalin.pos.MainActivity;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The encrypted catalog snapshot on this device: cacheFile holds base64(IV) "." base64(AES/GCM
 * ciphertext) with the scope as associated data (written by CatalogSaveTask, read by
 * CachedOrderLoader); prefs holds the scope hash, catalogVersion, inventoryCursor and savedAt of
 * the snapshot. The AES-256 key is generated on first use and kept in the app's private
 * preferences.
 */
public final class ActionRequest {
    private static Context appContext;
    private static SecretKey key;
    public final File cacheFile;
    public final SharedPreferences prefs;

    public ActionRequest(MainActivity activity) {
        appContext = activity.getApplicationContext();
        this.cacheFile = new File(activity.getFilesDir(), "catalog-v1.bin");
        this.prefs = activity.getSharedPreferences("pos-catalog-cache", Context.MODE_PRIVATE);
    }

    public static synchronized SecretKey secretKey() {
        if (key == null) {
            SharedPreferences store = appContext.getSharedPreferences("pos-local-key", Context.MODE_PRIVATE);
            String saved = store.getString("aes", null);
            if (saved != null) {
                key = new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES");
            } else {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    key = generator.generateKey();
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                store.edit().putString("aes", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            }
        }
        return key;
    }

    /** SHA-256 hex of the scope, so the scope itself is not kept in plain preferences. */
    public static String scopeHash(String scope) {
        return DiskImageCache.sha256Hex(scope);
    }

    /**
     * The saved versions ({catalogVersion, inventoryCursor, savedAt}) when a snapshot for this
     * scope is on disk, otherwise null.
     */
    public final synchronized JSONObject lookup(String scope) {
        if (!cacheFile.isFile() || !scopeHash(scope).equals(prefs.getString("scope", ""))) return null;
        try {
            return new JSONObject().put("catalogVersion", prefs.getString("catalogVersion", ""))
                    .put("inventoryCursor", prefs.getString("inventoryCursor", ""))
                    .put("savedAt", prefs.getLong("savedAt", 0L));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the snapshot and its versions, e.g. after a failed save or decrypt, or a new login. */
    public final synchronized void evict() {
        cacheFile.delete();
        new File(cacheFile.getParentFile(), "catalog-v1.tmp").delete();
        prefs.edit().clear().commit();
    }
}
