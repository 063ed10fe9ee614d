package unnamed;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The media player behind MediaSession: loads one song at a time and starts it once prepared
 * while playWhenReady is set.
 */
public final class PlayerEngine implements MediaPlayer.OnPreparedListener {

    public final MediaPlayer player = new MediaPlayer();

    private boolean playWhenReady = true;

    /** True from prepared until stop or reset: the states in which stop() is allowed. */
    private boolean prepared;

    public PlayerEngine(MediaPlayer.OnCompletionListener onCompletion, MediaPlayer.OnErrorListener onError) {
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
    }

    /** Loads the file at path; it is prepared in the background. */
    final void play(String path) throws IOException {
        reset();
        player.setDataSource(path);
        player.prepareAsync();
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
        }
    }

    public final void stop() {
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    /** The transport controls: the engine itself. */
    public final PlayerEngine controls() {
        return this;
    }

    /** Back to idle: the loaded song is dropped. */
    public final void reset() {
        player.reset();
        prepared = false;
    }

    /** Whether a prepared song plays; a song already prepared is started or paused at once. */
    public final void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            player.start();
        } else if (player.isPlaying()) {
            player.pause();
        }
    }

    final void release() {
        player.release();
        prepared = false;
    }
}
