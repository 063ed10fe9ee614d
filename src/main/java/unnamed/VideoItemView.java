package unnamed;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * The view of a layout's "VideoView" element: starts the video once prepared, at the volume set
 * (0 to 100), and tells the activity, when it is a TrackListener, that the video started, ended or
 * failed.
 */
public final class VideoItemView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final TrackListener listener;

    /** The player of the prepared video; null until prepared. */
    private MediaPlayer player;

    /** 0 (silent) to 100 (full). */
    private float volume = 100.0f;

    public VideoItemView(Activity activity) {
        super(activity);
        listener = activity instanceof TrackListener ? (TrackListener) activity : null;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    /** Volume from 0 to 100; kept for the player until the video is prepared. */
    public final void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume / 100.0f, volume / 100.0f);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        player = mp;
        setVolume(volume);
        start();
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.advancePlaylist();
        }
    }

    /** Handled here, so VideoView shows no dialog of its own. */
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        player = null;
        if (listener != null) {
            listener.onError(new Exception("Erro ao exibir v\u00eddeo (" + what + "/" + extra + ")"));
        }
        return true;
    }
}
