package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dorsalor.client.Cache;
import com.dorsalor.client.Functions;
import com.dorsalor.client.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's background music: the downloaded songs listed in songs.json, played one after
 * another in a loop. It gives way to videos with sound (applyVideoAudio and applyDefaultAudio, called
 * by the player screens before each entry).
 */
public final class MediaSession implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The session whose music plays; activating a new one stops the one before. */
    private static MediaSession active;

    public final Context context;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Local files of the songs played in a loop; null while idle (no song to play). */
    public List<String> songFiles;

    /** Null until there are songs to play. */
    public PlayerEngine engine;

    /** True while the music waits for a video with sound. */
    public boolean paused;

    /** Index in songFiles of the current song. */
    private int index;

    /** Songs in a row that failed to play; when all failed, the session goes idle. */
    private int failures;

    public MediaSession(Context context) {
        this.context = context;
    }

    /** Makes this the session that plays (stopping the previous one) and loads the songs. */
    public final void activate() {
        if (active != null && active != this) {
            active.close();
        }
        active = this;
        create();
    }

    /**
     * (Re)loads songs.json and plays its downloaded songs from the first one. Songs not downloaded
     * yet are left out; with none, the session stays idle until the next call.
     */
    public final void create() {
        List<String> songs = new ArrayList<>();
        try {
            String data = Cache.readFileSongs();
            JSONArray list = data == null || data.isEmpty() ? new JSONArray() : new JSONArray(data);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                String path = item == null || item.isNull("url") ? null : Functions.getUrlCache(item.getString("url"));
                if (path != null) {
                    songs.add(path);
                }
            }
        } catch (Exception e) {
            Log.out("ERROR MediaSession.create: " + e.getMessage());
        }
        if (engine != null) {
            engine.stop();
            engine.controls().reset();
        }
        index = 0;
        failures = 0;
        songFiles = songs.isEmpty() ? null : songs;
        if (songFiles == null) {
            return;
        }
        Log.out("Músicas: " + songs.size());
        if (engine == null) {
            engine = new PlayerEngine(this, this);
        }
        // While a video with sound plays, the music starts again through PlayerUpdate kind 0.
        if (!paused) {
            play();
        }
    }

    /** A video entry marked "mudo" is shown: the song stops and the music waits (PlayerUpdate kind 1). */
    public final void applyVideoAudio() {
        if (engine != null && !paused) {
            engine.stop();
            engine.controls().reset();
            handler.post(new PlayerUpdate(this, 1));
        }
    }

    /** Any other entry is shown: waiting music plays its current song again (PlayerUpdate kind 0). */
    public final void applyDefaultAudio() {
        if (engine != null && paused) {
            engine.stop();
            engine.controls().reset();
            engine.setPlayWhenReady(true);
            paused = false;
            handler.post(new PlayerUpdate(this, 0));
        }
    }

    /** Prepares the current song; the engine starts it once prepared. */
    final void play() {
        if (songFiles == null || engine == null) {
            return;
        }
        try {
            engine.play(songFiles.get(index));
        } catch (Exception e) {
            Log.out("ERROR Música(" + songFiles.get(index) + "): " + e.getMessage());
            skip();
        }
    }

    /** Moves on after a failed song, or goes idle once every song failed in a row. */
    private void skip() {
        failures++;
        if (failures >= songFiles.size()) {
            Log.out("Nenhuma música pôde ser tocada");
            engine.controls().reset();
            songFiles = null;
            return;
        }
        index = (index + 1) % songFiles.size();
        play();
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (songFiles == null) {
            return;
        }
        failures = 0;
        index = (index + 1) % songFiles.size();
        play();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (songFiles != null) {
            Log.out("ERROR Música(" + songFiles.get(index) + "): " + what + "/" + extra);
            skip();
        }
        return true;
    }

    /** Stops the music for good and frees the media player. */
    private void close() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
        songFiles = null;
    }
}
