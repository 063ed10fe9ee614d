package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigsTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private static String query(String url) {
        return url.substring(url.indexOf('?') + 1).replaceFirst("tm=\\d+&", "");
    }

    @Test
    public void serverUrlAndPostFromTheStoredConfiguration() {
        String none = Configs.getServerPackURL();
        assertTrue(none.startsWith(Configs.server_url + "?tm="));
        assertEquals("u=0&c=0&s=&t=Pack&v=" + Configs.APP_VERSION + "&e=", query(none));
        assertHas(Configs.getServerPOST("ping").toString(), "u=0", "c=0", "s=", "t=ping", "e=");

        System.setProperty("server_url", "http://srv.test/p/");
        new DB(RuntimeEnvironment.getApplication()).save("1", "7", "10", "k10", "tela1");
        String url = Configs.getServerURL("Login");
        assertTrue(url.startsWith("http://srv.test/p/?tm="));
        assertEquals("u=7&c=10&s=k10&t=Login&v=" + Configs.APP_VERSION + "&e=tela1", query(url));
        assertEquals("u=7&c=10&s=k10&t=ping&v=" + Configs.APP_VERSION + "&e=tela1&r=rep", query(Configs.getUrlPing("rep")));
        assertTrue(Configs.getExtra("1x2").endsWith("&t=Pack&v=" + Configs.APP_VERSION + "&e=tela1&e=1x2"));
        assertTrue(Configs.getServerPassportURL("demo", "demo123").endsWith("&user=demo&pass=" + Functions.MD5("demo123")));

        assertHas(Configs.getPostPingPack("rep").toString(), "u=7", "c=10", "s=k10", "t=pack", "v=" + Configs.APP_VERSION, "e=tela1", "r=rep");
        assertHas(Configs.getPostLogin("demo", "demo123").toString(), "t=login", "user=demo", "pass=" + Functions.MD5("demo123"));
        assertHas(Configs.Log("oi").toString(), "cid=7", "sid=10", "screen=tela1", "msg=oi");
    }

    private static void assertHas(String params, String... expected) {
        for (String p : expected) {
            assertTrue(params + " has " + p, ("&" + params + "&").contains("&" + p + "&"));
        }
    }

    @Test
    public void logginAgainstTheServer() throws Exception {
        host.startServer(new File("stubs/server/data"));
        JSONObject ok = Configs.loggin("demo", "demo123");
        assertEquals("1", ok.getString("logged"));
        assertEquals("1", ok.getString("cid"));
        assertEquals("10", ok.getJSONObject("0").getString("playlist_id"));
        assertEquals("0", Configs.loggin("demo", "wrong").getString("logged"));
    }

    @Test
    public void contentUrlOnAGoodAndAnUnreachableAddress() throws Exception {
        host.startServer(new File("stubs/server/data"));
        String base = System.getProperty("server_url");
        assertEquals("", Configs.getContentURL(base + "?t=tpl_missing"));
        assertEquals("", Configs.getContentURL(base + "data/1/none.png"));
        assertTrue(new JSONObject(Configs.getContentURL(base + "?t=login&user=x")).has("logged"));
        assertNull(Configs.getContentURL("http://127.0.0.1:1/"));
        System.setProperty("server_url", "http://127.0.0.1:1/");
        assertEquals(0, Configs.loggin("demo", "demo123").length());
    }
}
