/*
 * Runs as a posted step of SoundPlayer2 playback and carries the generation and playId current
 * when it was created. Mode 0 acts only if the player is still active and both tokens still match,
 * so a runnable from a stopped or superseded pass does nothing. It then counts down repeatCount
 * and either stops with the saved message or queues a DelayedStopTask mode 1 through the
 * callbacks.
 */
package app.pos;

/**
 * Mode 0 ends one playback pass. Other modes hand the two tokens to onPlayFailed.
 */
public final class PollRunnable implements Runnable {
    public final SoundPlayer2 owner;
    public final long generation;
    public final long playId;
    public final int mode;

    public PollRunnable(SoundPlayer2 soundPlayer2, long j, long j2, int i) {
        this.mode = i;
        this.owner = soundPlayer2;
        this.generation = j;
        this.playId = j2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SoundPlayer2 soundPlayer2 = this.owner;
                if (soundPlayer2.active && soundPlayer2.generation == this.generation && soundPlayer2.playId == this.playId) {
                    // playId is bumped before release, so any other mode 0 runnable still holding
                    // the old id fails the match and returns.
                    soundPlayer2.playId++;
                    soundPlayer2.player.release();
                    int i = soundPlayer2.repeatCount - 1;
                    soundPlayer2.repeatCount = i;
                    // With repeatCount 3, the third finished pass brings it to 0 and stops
                    // playback.
                    if (i == 0) {
                        soundPlayer2.stopWithMessage(soundPlayer2.message);
                        return;
                    }
                    DelayedStopTask delayedStopTask = new DelayedStopTask(soundPlayer2, this.generation, 1);
                    soundPlayer2.currentRequest = delayedStopTask;
                    soundPlayer2.callbacks.onTaskEnqueue(delayedStopTask);
                }
                return;
            default:
                this.owner.onPlayFailed(this.generation, this.playId);
                return;
        }
    }
}
