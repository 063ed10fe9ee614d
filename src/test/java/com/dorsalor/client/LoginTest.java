package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: login and playlist choice on ConfigActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.clearStorage();
        host.startServer(new File("stubs/server/data"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ConfigActivity open() {
        return host.launch(ConfigActivity.class, new Intent(host.app, ConfigActivity.class));
    }

    /** Types the login, presses Entrar and waits until the button is back or the list is shown. */
    private void login(ConfigActivity a, String user, String pass) {
        a.loginField.setText(user);
        a.passwordField.setText(pass);
        a.loginButton.performClick();
        host.await(() -> a.loginButton.isClickable() || a.listForm.getVisibility() == View.VISIBLE, 10_000);
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void loginListsPlaylistsAndOkSavesTheChoice() throws Exception {
        ConfigActivity a = open();
        a.loginField.setText("demo");
        a.passwordField.setText("demo123");
        a.loginButton.performClick();
        assertFalse(a.loginButton.isClickable());
        assertEquals(Color.parseColor("#999999"), a.loginButton.getCurrentTextColor());
        assertTrue(host.await(() -> a.listForm.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(View.GONE, a.loginForm.getVisibility());
        assertEquals("Vitrine", a.serverSpinner.getItemAtPosition(1));

        a.serverSpinner.setSelection(1);
        a.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject config = new DB(host.app).getConfigs();
        assertEquals("1", config.getString("cid"));
        assertEquals("11", config.getString("sid"));
        assertEquals("k11demo", config.getString("security_key"));
        assertEquals("1", config.getString("service_version"));
        assertTrue(new JSONObject(config.getString("tela")).getInt("w") > 0);
        assertEquals(AutoStartService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordNoPlaylistsAndNoServerGiveTheFormBack() throws Exception {
        Files.write(new File(host.data, "accounts.json").toPath(), ("[{\"user\": \"demo\", \"pass_md5\": \"62cc2d8b4bf2d8728120d052163a77df\", \"cid\": \"1\","
                + " \"service_version\": \"1\", \"playlists\": []}]").getBytes(StandardCharsets.UTF_8));
        ConfigActivity a = open();

        login(a, "demo", "wrong");
        assertEquals("", a.passwordField.getText().toString());
        assertEquals(1, shadowOf(a.loginForm).getAnimations().size());
        assertNull(dialog());
        assertEquals("Entrar", a.loginButton.getText().toString());

        login(a, "demo", "demo123");
        assertEquals("Nenhuma playlist foi criada para o ponto.\nCrie no painel de gerenciamento e tente novamente!", dialog());
        assertEquals(View.VISIBLE, a.loginForm.getVisibility());
        assertEquals("Entrar", a.loginButton.getText().toString());
        assertEquals(Color.BLACK, a.loginButton.getCurrentTextColor());

        host.stop();
        login(a, "demo", "demo123");
        assertEquals("Não foi possível se conectar ao servidor! Por favor, tente novamente!", dialog());
        assertTrue(a.loginButton.isClickable());
        assertEquals("Entrar", a.loginButton.getText().toString());
    }

    @Test
    public void storedConfigurationReturnsToStartAfterFiveMinutesUnlessPlaylistsListed() throws Exception {
        new DB(host.app).save("1", "1", "10", "k10demo", "{}");
        ConfigActivity idle = open();
        host.run(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertNull(shadowOf(idle).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(idle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(idle.isFinishing());

        ConfigActivity choosing = open();
        host.run(100);
        login(choosing, "demo", "demo123");
        assertEquals(View.VISIBLE, choosing.listForm.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertNull(shadowOf(choosing).getNextStartedActivity());
        assertFalse(choosing.isFinishing());
    }
}
