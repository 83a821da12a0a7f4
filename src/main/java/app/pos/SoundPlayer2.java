/*
 * Plays a notification sound with a fallback chain and tracks whether playback is active. play
 * requests audio focus and then calls playSound; each attempt carries the generation and its own
 * playId, and onPlayFailed drops reports whose tokens no longer match. On failure it steps from
 * the chosen sound to "default", then to the system tone flagged by fallbackUsed, and then stops.
 * stopWithMessage bumps both counters, releases the player and abandons audio focus, and state
 * changes are reported through onStateChanged.
 */
package app.pos;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class SoundPlayer2 {
    public final SoundPlayer player;
    public final TaskListener callbacks;
    public final Runnable onStateChanged;
    public String soundName;
    public int repeatCount;
    public boolean active;
    public boolean fallbackUsed;
    public long generation;
    public long playId;
    public String message = "";
    public DelayedStopTask currentRequest;

    public SoundPlayer2(SoundPlayer player, TaskListener callbacks, Runnable onStateChanged) {
        this.player = player;
        this.callbacks = callbacks;
        this.onStateChanged = onStateChanged;
    }

    public final void onPlayFailed(long token, long playToken) {
        // Ignore failures reported by an earlier playback
        if (!active || generation != token || playId != playToken) {
            return;
        }
        // Bumping playId before retrying makes any late report from the failed attempt stale.
        playId += 1;
        player.release();
        // Fall back to the default sound first, then to the system tone
        if (!"default".equals(soundName)) {
            soundName = "default";
            message = "所选提示音播放失败，本次已使用系统默认音效。";
            onStateChanged.run();
            playSound();
        } else if (!fallbackUsed) {
            fallbackUsed = true;
            message = "音频播放失败，本次已使用系统提示声。";
            onStateChanged.run();
            playSound();
        } else {
            stopWithMessage("本机音频暂不可用，请检查设备声音设置。");
        }
    }


    public final void stopWithMessage(String message) {
        // Bumping both counters invalidates every callback still pending from this player.
        generation += 1;
        playId += 1;
        if (currentRequest != null) {
            callbacks.onTaskStart(currentRequest);
        }
        currentRequest = null;
        active = false;
        repeatCount = 0;
        this.message = message;
        player.release();
        AudioFocusRequest request = player.focusRequest;
        player.focusRequest = null;
        if (request != null) {
            // A failure to abandon focus is ignored, so the stop still finishes and onStateChanged
            // still runs.
            try {
                AudioManager manager = (AudioManager) player.audioHelper.target;
                if (manager != null) {
                    manager.abandonAudioFocusRequest(request);
                }
            } catch (RuntimeException ignored) {
            }
        }
        onStateChanged.run();
    }


    public final void playSound() {
        // The generation is kept while playId advances, so a retry within the same play shares its
        // generation token but gets a new play token.
        long token = generation;
        playId += 1;
        long playToken = playId;
        try {
            player.playSound(
                    soundName,
                    fallbackUsed,
                    new PollRunnable(this, token, playToken, 0),
                    new PollRunnable(this, token, playToken, 1)
            );
        } catch (RuntimeException ignored) {
            // A throw from player.playSound is treated like a reported failure and moves down the
            // fallback chain.
            onPlayFailed(token, playToken);
        }
    }


    public final void play(String soundName, int repeatCount) {
        // A call while a sound is active returns without restarting it.
        if (active) {
            return;
        }
        generation += 1;
        this.soundName = NotificationSounds.sanitize(soundName);
        // Repeat counts other than 3 become 1.
        this.repeatCount = repeatCount == 3 ? 3 : 1;
        boolean ok = false;
        fallbackUsed = false;
        message = "";
        active = true;
        long token = generation;
        try {
            // A throw from requestFocus leaves ok false, which ends in the no-focus stop below.
            ok = player.requestFocus(new DelayedStopTask(this, token, 0));
        } catch (RuntimeException ignored) {
        }
        // If requestFocus stopped or restarted this player before returning, nothing more is done
        // here.
        if (!active || generation != token) {
            return;
        }
        if (!ok) {
            stopWithMessage("提示音未播放：未获得音频播放优先权，请检查本机音乐或通话状态。");
            return;
        }
        onStateChanged.run();
        playSound();
    }
}
