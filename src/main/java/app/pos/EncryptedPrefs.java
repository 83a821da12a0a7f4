package app.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * SharedPreferences whose JSON values (session, merchant binding) are stored AES/GCM encrypted as
 * base64(IV) "." base64(ciphertext), with the entry name as associated data, so a value cannot be
 * moved to another name. The AES-256 key is generated on first use and kept in the same
 * preferences. prefs stays open for plain values and removals.
 */
public final class EncryptedPrefs {
    private static final String KEY_ENTRY = "encryption_key";
    public final SharedPreferences prefs;

    public EncryptedPrefs(Context context) {
        this(context.getSharedPreferences("pos-secure-prefs", Context.MODE_PRIVATE));
    }

    public EncryptedPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Null when the entry is missing or cannot be decrypted or parsed. */
    public final JSONObject getJson(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null) return null;
        try {
            String[] parts = stored.split("\\.", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            return null;
        }
    }

    public final void putJson(String name, JSONObject value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString(name, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private SecretKey key() throws GeneralSecurityException {
        synchronized (EncryptedPrefs.class) {
            String saved = prefs.getString(KEY_ENTRY, null);
            if (saved != null) return new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES");
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            prefs.edit().putString(KEY_ENTRY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        }
    }
}
