/*
 * Runs a SoundPlayer's stop task when audio focus is lost, but only while the owner still holds
 * the focus request kept in slot 0 of the shared array.
 */
package app.pos;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final SoundPlayer owner;
    public final AudioFocusRequest[] focusRequests;
    public final DelayedStopTask onLoss;

    public AudioFocusListener(SoundPlayer owner, AudioFocusRequest[] focusRequests, DelayedStopTask onLoss) {
        this.owner = owner;
        this.focusRequests = focusRequests;
        this.onLoss = onLoss;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // This compares references, so callbacks that arrive after the owner switched to another
        // request are ignored.
        if (owner.focusRequest == focusRequests[0]) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // All three loss kinds stop playback the same way: permanent, transient and
                // transient-with-ducking.
                onLoss.run();
            }
        }
    }
}
