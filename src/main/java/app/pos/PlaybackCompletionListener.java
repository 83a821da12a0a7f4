/*
 * When a MediaPlayer finishes, runs the stored task only if that player is still the owner's
 * current one, so a replaced player's completion is ignored.
 */
package app.pos;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SoundPlayer owner;
    public final PollRunnable onComplete;

    public PlaybackCompletionListener(SoundPlayer owner, PollRunnable onComplete) {
        this.owner = owner;
        this.onComplete = onComplete;
    }

    @Override
    public final void onCompletion(MediaPlayer completed) {
        if (owner.player == completed) {
            onComplete.run();
        }
    }
}
