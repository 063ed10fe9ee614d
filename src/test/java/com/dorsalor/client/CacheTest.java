package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheTest {

    private String dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("cache_").toString() + "/";
        Cache.path = dir;
        Cache.path_components = dir + "modules/";
        Cache.path_songs = dir + "songs/";
    }

    private static File touch(String path) throws Exception {
        File f = new File(path);
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void createAndReadFilesWithAndWithoutFolder() throws Exception {
        assertNull(Cache.readFile("none.json"));
        assertFalse(Cache.createFile("info.json", "modules", "{}"));
        Cache.install();
        assertTrue(Cache.createFilePlaylist("[1,\n2]"));
        assertEquals("[1,2]", Cache.readFilePlaylist());
        assertTrue(Cache.createFile("playlist.json", "[3]"));
        assertEquals("[3]", Cache.readFile("playlist.json"));
        assertTrue(Cache.createFileSongs("[4]"));
        assertEquals("[4]", Cache.readFileSongs());
        assertTrue(Cache.createFileInfoPlaylist("{\"a\":1}"));
        assertTrue(new File(Cache.path_components + "info.json").isFile());
        assertEquals("{\"a\":1}", Cache.readFile("modules", "info.json"));
        assertEquals("{\"a\":1}", Cache.readFileInfoPlaylist());
        assertNull(Cache.readFile("modules", "none.json"));
    }

    @Test
    public void templateLookupAndDeletionWithVersions() throws Exception {
        new File(Cache.path_components).mkdirs();
        assertFalse(Cache.hasTemplate("news"));
        assertEquals("", Cache.getTemplateFile("tpl_news"));
        touch(Cache.path_components + "tpl_news_1500000000001.json");
        touch(Cache.path_components + "tpl_news.json");
        File other = touch(Cache.path_components + "tpl_weather_1500000000001.json");
        assertTrue(Cache.hasTemplate("news"));
        assertFalse(Cache.hasTemplate("sports"));
        assertFalse(Cache.hasTemplate(""));
        assertTrue(Cache.getTemplateFile("tpl_news").matches("modules/tpl_news(_1500000000001)?\\.json"));
        assertEquals("", Cache.getTemplateFile(""));
        assertEquals("", Cache.getTemplateFile("http://h/a.png"));
        Files.write(new File(Cache.path_components + "tpl_weather_1500000000001.json").toPath(), "{\"w\":1}".getBytes());
        assertEquals("{\"w\":1}", Cache.readFileModule("weather"));

        Cache.deleteTemplateFile("tpl_news");
        assertFalse(Cache.hasTemplate("news"));
        assertEquals(1, new File(Cache.path_components).list().length);
        assertTrue(other.exists());
    }

    @Test
    public void imageAndSongLookupAndDeletionWithVersions() throws Exception {
        Cache.install();
        String img = "http://h/modules/n/logo.png?15";
        String md5 = Functions.MD5(img, true).replace(".png", "");
        assertEquals("", Cache.findFileOfUrl(img));
        touch(Cache.path_components + md5 + "_1500000000001.png");
        touch(Cache.path_components + md5 + ".png");
        File keep = touch(Cache.path_components + md5 + "_1500000000001.gif");
        assertTrue(Cache.findFileOfUrl(img).startsWith(Cache.path_components + md5));
        assertTrue(Cache.findFileOfUrl(img).endsWith(".png"));
        assertEquals("", Cache.findFileOfUrl(""));
        assertEquals("", Cache.findFileOfUrl(null));
        Cache.deleteImageFile(img);
        assertEquals("", Cache.findFileOfUrl(img));
        assertTrue(keep.exists());

        String song = "http://h/s/song.mp3?16";
        String s = Functions.MD5(song, true).replace(".mp3", "");
        touch(Cache.path_songs + s + "_1500000000002.mp3");
        touch(Cache.path_songs + s + ".mp3");
        File other = touch(Cache.path_songs + "other.mp3");
        assertTrue(Cache.findFileOfUrl(song, Cache.path_songs).startsWith(Cache.path_songs + s));
        Cache.deleteSongFile(song);
        assertEquals("", Cache.findFileOfUrl(song, Cache.path_songs));
        assertTrue(other.exists());
        Cache.clearSongs();
        assertEquals(0, new File(Cache.path_songs).list().length);
    }

    @Test
    public void componentsUrlAndDates() throws Exception {
        assertEquals("", Cache.getUrlImageLoading());
        assertNull(Cache.getDateLoading());
        new File(Cache.path_components).mkdirs();
        touch(Cache.path_components + "loading_1500000000003.png");
        touch(Cache.path_components + "logo_1500000000004.gif");
        touch(Cache.path_components + "tpl_a_1500000000005.json");
        assertEquals(Cache.path_components + "loading_1500000000003.png", Cache.getUrlImageLoading());
        assertEquals(Cache.path_components + "logo_1500000000004.gif", Cache.getUrlImage("logo"));
        assertEquals(Cache.path_components + "logo_1500000000004.gif", Cache.getComponentsUrl("logo.gif"));
        assertEquals("", Cache.getComponentsUrl("logo.png"));
        assertEquals("", Cache.getUrlImage("tpl_a"));
        assertEquals(Cache.path_components + "tpl_a_1500000000005.json", Cache.getUrlTemplate("tpl_a"));
        assertEquals(Long.valueOf(1500000000003L), Cache.getDateLoading());

        assertEquals(Long.valueOf(1500000000005L), Cache.getDateFile("tpl_a_1500000000005.json"));
        assertNull(Cache.getDateFile("tpl_a_1400000000000.json"));
        assertNull(Cache.getDateFile("tpl_a.json"));
        assertNull(Cache.getDateFile(""));
        assertNull(Cache.getDateFile(null));
    }

    @Test
    public void clearDeletesWhatEachWordNames() throws Exception {
        for (String word : new String[]{"playlist", "modules", "all", "reset", "other"}) {
            Cache.install();
            File playlist = touch(dir + "playlist.json");
            File song = touch(Cache.path_songs + "a.mp3");
            File module = touch(Cache.path_components + "tpl_a_1500000000005.json");
            Cache.clear(word);
            boolean files = word.equals("playlist") || word.equals("all") || word.equals("reset");
            boolean modules = word.equals("modules") || word.equals("all") || word.equals("reset");
            assertEquals(word, !files, playlist.exists());
            assertEquals(word, !files, song.exists());
            assertEquals(word, !modules, module.exists());
            assertTrue(new File(Cache.path_components).isDirectory());
            playlist.delete();
            song.delete();
            module.delete();
        }
    }

    @Test
    public void fileKinds() {
        assertTrue(Cache.isMP3("http://h/a.mp3?123"));
        assertTrue(Cache.isMP3("http://h/a.WMA"));
        assertFalse(Cache.isMP3("a.mp3"));
        assertFalse(Cache.isMP3("http://h/a.jpg"));
        assertFalse(Cache.isMP3(null));

        assertTrue(Cache.isImage("a.png"));
        assertTrue(Cache.isImage("http://h/a.jpeg?1"));
        assertFalse(Cache.isImage("http://h/a.mp4"));
        assertFalse(Cache.isImage("http://h/a"));
        assertTrue(Cache.isGIF("http://h/a.gif"));
        assertTrue(Cache.isPNG("http://h/a.png"));
        assertTrue(Cache.isJPG("http://h/a.jpeg"));
        assertFalse(Cache.isJPG("http://h/a.png"));

        assertTrue(Cache.isVideo("http://h/a.mp4?2"));
        assertTrue(Cache.isVideo("http://h/a.mpeg"));
        assertTrue(Cache.isVideo("http://h/a.AVI"));
        assertFalse(Cache.isVideo("a.mp4"));
        assertFalse(Cache.isVideo("http://h/a.png"));
        assertTrue(Cache.isVideo("http://h/a.wmv", "wmv"));
        assertFalse(Cache.isVideo("http://h/a.mp4", "wmv"));

        assertEquals("jpg", Cache.getImageExtensao("http://h/a.jpeg"));
        assertEquals("jpg", Cache.getImageExtensao("a.jpe"));
        assertEquals("png", Cache.getImageExtensao("http://h/a.PNG"));
        assertEquals("gif", Cache.getImageExtensao("a.gif"));
        assertNull(Cache.getImageExtensao("http://h/a.mp4"));
        assertNull(Cache.getImageExtensao("http://h/a"));

        assertEquals("tar.gz", Cache.getExtensao("a/b.tar.gz"));
        assertEquals("json?1", Cache.getExtensao("http://h/b.json?1"));
        assertNull(Cache.getExtensao("http://h/b"));
        assertNull(Cache.getExtensao(".hidden"));
    }

    @Test
    public void decodeFileReadsAnImageAndDeletesAnUnreadableOne() throws Exception {
        File good = new File(dir + "good.png");
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(good)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap bitmap = Cache.decodeFile(good.getPath());
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        assertEquals(10, Cache.decodeFile(good.getPath(), 16).getWidth());
        assertTrue(good.exists());

        File bad = new File(dir + "bad.png");
        Files.write(bad.toPath(), "not an image".getBytes());
        assertNull(Cache.decodeFile(bad.getPath()));
        assertFalse(bad.exists());
        assertNull(Cache.decodeFile(dir + "missing.png"));
    }

    @Test
    public void installAndUnistallAgainstTheStore() {
        assertFalse(Cache.install());
        assertTrue(new File(Cache.path_components).isDirectory());
        assertTrue(new File(Cache.path_songs).isDirectory());
        new DB(RuntimeEnvironment.getApplication()).save("1", "7", "10", "k", "{}");
        assertTrue(Cache.install());
        Cache.unistall();
        assertNull(new DB(RuntimeEnvironment.getApplication()).getConfigs());
        assertFalse(Cache.install());
    }
}
