/*
 * Checks that SoundChoiceStore reads a saved choice from its JSON file, replacing an unknown sound
 * with "default", a repeat count other than 1 or 3 with 1, and unreadable content with the
 * defaults plus a load error.
 */
package app.pos;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundChoiceStoreTest {
    /**
     * Writes the JSON as the hashWithSalt("binding", "salt") key plus ".json" in the store's
     * directory, so selectChoice with the same pair loads exactly this file.
     */
    private SoundChoiceStore storeWith(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundChoiceStore store = new SoundChoiceStore(app);
        String key = NotificationSounds.hashWithSalt("binding", "salt");
        store.directory.mkdirs();
        Files.write(new File(store.directory, key + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        store.selectChoice("binding", "salt");
        return store;
    }

    @Test
    public void savedChoiceIsSanitizedAndRepeatsAreOneOrThree() throws Exception {
        SoundChoiceStore store = storeWith("{\"sound\":\"glass\",\"repeats\":3}");
        assertEquals("glass", store.soundChoice);
        assertEquals(3, store.repeatCount);
        // Neither "siren" nor 2 survives sanitizing, so both revert to their defaults.
        store = storeWith("{\"sound\":\"siren\",\"repeats\":2}");
        assertEquals("default", store.soundChoice);
        assertEquals(1, store.repeatCount);
    }

    @Test
    public void unreadableChoiceKeepsDefaultsAndSaysSo() throws Exception {
        SoundChoiceStore store = storeWith("not json");
        assertEquals("default", store.soundChoice);
        assertEquals("保存的设置无法读取，请重新选择。", store.loadError);
    }
}
