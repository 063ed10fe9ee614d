package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    private static final String SERVER = "http://srv.test/player/";

    @Before
    public void setUp() throws Exception {
        System.setProperty("server_url", SERVER);
        String dir = Files.createTempDirectory("fcache").toString() + "/";
        Cache.path = dir;
        Cache.path_components = dir + "modules/";
        Cache.path_songs = dir + "songs/";
        new File(Cache.path_components).mkdirs();
        new File(Cache.path_songs).mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty("server_url");
    }

    @Test
    public void md5NamesFilesByTypeVersionAndTemplate() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.MD5("abc"));
        assertEquals("", Functions.MD5(""));
        assertEquals("http://h/a.png", Functions.MD5("http://h/a.png", false));
        String md5 = Functions.MD5("http://h/a/foto.PNG");
        // the numeric ?time is left out of the name, the extension is taken from the URL
        assertEquals(md5 + ".png", Functions.MD5("http://h/a/foto.PNG?123", true));
        assertEquals(md5 + "_5.png", Functions.MD5("http://h/a/foto.PNG?123", "5", true));
        assertEquals(Functions.MD5("http://h/v.mpeg") + ".mpg", Functions.MD5("http://h/v.mpeg", true));
        assertEquals(Functions.MD5("http://h/f.jpeg") + ".jpg", Functions.MD5("http://h/f.jpeg", true));
        assertEquals(Functions.MD5("http://h/d.json") + ".json", Functions.MD5("http://h/d.json", true));
        assertEquals(Functions.MD5("http://h/s.mp3") + ".mp3", Functions.MD5("http://h/s.mp3", true));
        assertEquals(Functions.MD5("http://h/img") + ".jpg", Functions.MD5("http://h/img", true));
        assertEquals(Functions.MD5("http://h/x.bmp") + ".jpg", Functions.MD5("http://h/x.bmp", true));
        assertEquals("tpl_news.json", Functions.MD5("tpl_news", true));
        assertEquals("tpl_news_7.json", Functions.MD5("tpl_news", "7", true));
    }

    @Test
    public void clearTimeAndGetTimeReadTheNumericLastParameter() {
        assertEquals("http://h/a.jpg", Functions.clearTime("http://h/a.jpg?123"));
        assertEquals("http://h/a.jpg?abc", Functions.clearTime("http://h/a.jpg?abc"));
        assertEquals("tpl_x", Functions.clearTime("tpl_x?9"));
        assertEquals("a.jpg?123", Functions.clearTime("a.jpg?123"));
        assertEquals("123", Functions.getTime("a.jpg?123"));
        assertEquals("0", Functions.getTime("a.jpg?abc"));
        assertEquals("0", Functions.getTime("a.jpg"));
    }

    @Test
    public void urlKinds() {
        assertTrue(Functions.isURL("http://h/a"));
        assertTrue(Functions.isURL("https://h/a"));
        assertTrue(Functions.isURL("http:\\/\\/h\\/a"));
        assertFalse(Functions.isURL("ftp://h/a"));
        assertFalse(Functions.isURL("x http://h/a"));

        assertTrue(Functions.isTemplateURL("tpl_news"));
        assertFalse(Functions.isTemplateURL("http://h/tpl_news"));
        assertFalse(Functions.isTemplateURL("news"));

        assertTrue(Functions.isServerUrl(SERVER + "modules/x.json"));
        assertFalse(Functions.isServerUrl("http://other.test/modules/x.json"));
        System.clearProperty("server_url");
        assertTrue(Functions.isServerUrl(Configs.server_url + "modules/x.json"));
        assertFalse(Functions.isServerUrl(SERVER + "modules/x.json"));
        System.setProperty("server_url", SERVER);

        assertTrue(Functions.isComponentUrl(SERVER + "modules/news/logo.png"));
        assertTrue(Functions.isComponentUrl("tpl_news"));
        assertFalse(Functions.isComponentUrl(SERVER + "modules/news/clip.mp4"));
        assertFalse(Functions.isComponentUrl(SERVER + "modules/default/logo.png"));
        assertFalse(Functions.isComponentUrl(SERVER + "modules/monitoor/logo.png"));
        assertFalse(Functions.isComponentUrl(SERVER + "data/1/logo.png"));
        assertFalse(Functions.isComponentUrl("http://other.test/modules/news/logo.png"));
    }

    @Test
    public void loadingUrlIsTheImageOfTheStoredClient() {
        assertTrue(Functions.isLoadingURL(SERVER + "data/7/loading.png?1", "7"));
        assertTrue(Functions.isLoadingURL(SERVER.replace("/", "\\/") + "data\\/7\\/loading.GIF", "7"));
        assertFalse(Functions.isLoadingURL(SERVER + "data/7/loading.mp4", "7"));
        assertFalse(Functions.isLoadingURL(SERVER + "data/8/loading.png", "7"));
        assertFalse(Functions.isLoadingURL(SERVER + "data/7/loading.png"));
        new DB(RuntimeEnvironment.getApplication()).save("1", "7", "10", "k", "{}");
        assertTrue(Functions.isLoadingURL(SERVER + "data/7/loading.png"));
        assertFalse(Functions.isLoadingURL(SERVER + "data/8/loading.png"));
    }

    @Test
    public void getExtensaoAddsJpgWhenTheUrlNamesNone() {
        assertEquals("http://h/a.png", Functions.getExtensao("http://h/a.png"));
        assertEquals("http://h/a.bmp", Functions.getExtensao("http://h/a.bmp"));
        assertEquals("http://h/img?.jpg", Functions.getExtensao("http://h/img"));
        assertEquals("", Functions.getExtensao(""));
    }

    @Test
    public void getUrlCacheFindsCachedComponentSongAndImage() throws Exception {
        String component = SERVER + "modules/news/logo.png?15";
        String song = "http://h/s/song.mp3?16";
        String image = "http://h/i/photo.jpg?17";
        assertNull(Functions.getUrlCache(component));
        assertNull(Functions.getUrlCache(song));
        assertNull(Functions.getUrlCache(image));

        String c = Functions.MD5(component, true).replace(".png", "_1500000000001.png");
        new File(Cache.path_components + c).createNewFile();
        new File(Cache.path_songs + Functions.MD5(song, true)).createNewFile();
        new File(Cache.path + Functions.MD5(image, true)).createNewFile();
        assertEquals(Cache.path_components + c, Functions.getUrlCache(component));
        assertEquals(Cache.path_songs + Functions.MD5(song, true), Functions.getUrlCache(song));
        assertEquals(Cache.path + Functions.MD5(image, true), Functions.getUrlCache(image));
        assertEquals(Cache.path + Functions.MD5(image, true), Functions.getUrlCache("//h/i/photo.jpg?17"));
        // cached in another folder than the one its kind is looked up in
        assertNull(Functions.getUrlCache("http://h/s/other.mp3"));
    }
}
