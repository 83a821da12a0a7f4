package app.pos;

/**
 * Mode 0 is the audio-focus loss handler: it stops the playback it was made for. Mode 1 is the
 * next repeat of a playback, posted through TaskListener.onTaskEnqueue; it plays the next pass
 * unless the playback was stopped or restarted meanwhile.
 */
public final class DelayedStopTask implements Runnable {
    public final SoundPlayer2 owner;
    public final long token;
    public final int mode;

    public DelayedStopTask(SoundPlayer2 owner, long token, int mode) {
        this.owner = owner;
        this.token = token;
        this.mode = mode;
    }

    @Override
    public final void run() {
        SoundPlayer2 owner = this.owner;
        switch (mode) {
            case 0:
                if (owner.active && owner.generation == token) {
                    owner.stopWithMessage("提示音已停止：其他应用正在使用音频。");
                }
                return;
            default:
                // Only the pass still registered as current may start.
                if (owner.currentRequest != this) return;
                owner.callbacks.onTaskStart(this);
                owner.currentRequest = null;
                if (owner.active && owner.generation == token) {
                    owner.playSound();
                }
                return;
        }
    }
}
