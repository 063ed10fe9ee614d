package unnamed;

/**
 * What the player screen hears from the media it shows (VideoItemView calls it on the activity
 * that implements it): the video started, it ended (go on to the next entry), or it failed.
 */
public interface TrackListener {

    /** The media ended: the next playlist entry is shown at once. */
    void advancePlaylist();

    /** The media is prepared and playing. */
    void onFinished();

    /** The media could not be played. */
    void onError(Exception ex);
}
