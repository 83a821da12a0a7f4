/*
 * Keeps the notification sound choice for one key, stored as a JSON file named by a salted hash in
 * the order-sound-choices folder. selectChoice switches to a new key, resets the fields to their
 * defaults and then loads the saved sound and repeat count if a file exists. When reading fails,
 * the defaults stay and loadError holds a message.
 */
package app.pos;

import android.content.ContextWrapper;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class SoundChoiceStore {
    public final File directory;
    public AtomicFile soundFile;
    public String choiceKey = "";
    public String soundChoice = "default";
    public int repeatCount = 1;
    public String loadError = "";

    public SoundChoiceStore(ContextWrapper contextWrapper) {
        directory = new File(contextWrapper.getFilesDir(), "order-sound-choices");
    }


    public final void selectChoice(String raw, String salt) {
        String normalizedKey = NotificationSounds.hashWithSalt(raw, salt);
        // Selecting the current key again keeps the loaded values without rereading the file.
        if (normalizedKey.equals(choiceKey)) return;
        choiceKey = normalizedKey;
        soundChoice = "default";
        repeatCount = 1;
        loadError = "";
        // An empty hash leaves no file, so the defaults above stay in place.
        soundFile = normalizedKey.isEmpty() ? null : new AtomicFile(new File(directory, normalizedKey + ".json"));
        // Nothing saved yet (neither the file nor its backup exists)
        if (soundFile == null || !(soundFile.getBaseFile().exists()
                || new File(soundFile.getBaseFile() + ".bak").exists())) {
            return;
        }
        try {
            org.json.JSONObject saved = new org.json.JSONObject(
                    new String(soundFile.readFully(), StandardCharsets.UTF_8)
            );
            soundChoice = NotificationSounds.sanitize(saved.optString("sound"));
            // Only 3 is kept; any other saved repeat count, such as 2, becomes 1.
            repeatCount = saved.optInt("repeats", 1) == 3 ? 3 : 1;
        } catch (Exception storageError) {
            loadError = "保存的设置无法读取，请重新选择。";
        }
    }
}
