package unnamed;

/**
 * Posted on MediaSession.handler after MultiTaskRunnable stopped the background music: kind 1
 * holds the music while a video with sound plays, kind 0 plays the current song again.
 */
public final class PlayerUpdate implements Runnable {
    public final MediaSession session;
    public final int kind;

    public PlayerUpdate(MediaSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                session.play();
                return;
            }
            case 1: {
                // A song prepared meanwhile (MediaSession.create) waits instead of starting.
                if (session.engine != null) {
                    session.engine.setPlayWhenReady(false);
                }
                session.paused = true;
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
