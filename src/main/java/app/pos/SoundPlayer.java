package app.pos;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;

import app.profile.MultiTypeCallback;

import java.io.IOException;

/**
 * Plays one alert sound at a time through MediaPlayer on the media stream. The chosen sound is
 * the asset sounds/&lt;id&gt;.mp3; the system tone is the device's default notification sound.
 * Completion and error callbacks of a player that has since been replaced are ignored.
 */
public final class SoundPlayer {
    public final Context context;
    public final Handler handler;
    /** Holds the AudioManager in its target. */
    public final MultiTypeCallback audioHelper;
    public final AudioAttributes attributes;
    public MediaPlayer player;
    public AudioFocusRequest focusRequest;

    public SoundPlayer(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.audioHelper = new MultiTypeCallback(context);
        this.attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Asks for transient focus, so music pauses while the alert plays and resumes afterwards. A
     * later loss of focus runs onLoss. Returns false, with no request kept, when focus is refused.
     */
    public final boolean requestFocus(DelayedStopTask onLoss) {
        AudioManager manager = (AudioManager) audioHelper.target;
        if (manager == null) return false;
        AudioFocusRequest[] requests = new AudioFocusRequest[1];
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this, requests, onLoss), handler)
                .build();
        requests[0] = request;
        focusRequest = request;
        if (manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return true;
        focusRequest = null;
        return false;
    }

    /**
     * Starts one pass of the sound, replacing any player still open. onDone runs when the pass
     * completes, onError when the player reports an error; a sound that cannot be opened throws.
     */
    public final void playSound(String sound, boolean systemTone, PollRunnable onDone, PollRunnable onError) {
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, onDone));
        // Posted, so the failure is handled after MediaPlayer has finished its own callback.
        mediaPlayer.setOnErrorListener((failed, what, extra) -> {
            handler.post(new ScanTask(this, failed, onError, 2));
            return true;
        });
        mediaPlayer.setOnPreparedListener(prepared -> {
            if (player == prepared) prepared.start();
        });
        try {
            if (systemTone) {
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                try (AssetFileDescriptor file = context.getAssets().openFd("sounds/" + NotificationSounds.sanitize(sound) + ".mp3")) {
                    mediaPlayer.setDataSource(file);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mediaPlayer.prepareAsync();
    }

    public final void release() {
        MediaPlayer current = player;
        player = null;
        if (current != null) current.release();
    }
}
