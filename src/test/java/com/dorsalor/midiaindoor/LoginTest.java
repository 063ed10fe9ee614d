package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorsalor.client.DB;
import com.dorsalor.client.Host;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: login on the stand-in, playlist choice saved, the login reply's branches, the session timeout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    final Host host = new Host();
    ConfigActivity a;

    @Before
    public void setUp() throws Exception {
        host.startServer(new File("stubs/server/data"));
        a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    Intent nextStarted() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loginThenChosenPlaylistIsSavedAndMainStarts() throws Exception {
        a.loginInput.setText("demo");
        a.passwordInput.setText("demo123");
        a.loginButton.performClick();
        assertEquals("Aguarde...", a.loginButton.getText().toString());
        waitFor(() -> a.listFrame.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.loginFrame.getVisibility());
        assertEquals(2, a.playlistSpinner.getCount());
        // The session timer is stopped while the picker is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertNull(nextStarted());

        a.playlistSpinner.setSelection(1);
        a.okButton.performClick();
        assertEquals("Aguarde...", a.okButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject saved = new DB(a).getConfigs();
        assertEquals("1", saved.getString("cid"));
        assertEquals("11", saved.getString("sid"));
        assertEquals("k11demo", saved.getString("security_key"));
        assertEquals("1", saved.getString("service_version"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginReplyBranches() throws Exception {
        // Wrong password from the stand-in: the password is cleared, the form stays, Entrar is back.
        a.loginInput.setText("demo");
        a.passwordInput.setText("errada");
        a.loginButton.performClick();
        waitFor(() -> a.passwordInput.getText().length() == 0);
        assertTrue(a.loginButton.isClickable());
        assertEquals(View.VISIBLE, a.loginFrame.getVisibility());
        assertEquals(View.GONE, a.listFrame.getVisibility());

        LoginResponseHandler h = new LoginResponseHandler(a);
        h.onSuccess(200, null, "{\"logged\":\"1\",\"cid\":\"1\"}".getBytes());
        assertEquals("Nenhuma playlist foi criada para o ponto.\nCrie no painel de gerenciamento e tente novamente!", dialog());
        assertEquals("Entrar", a.loginButton.getText().toString());
        assertTrue(a.loginButton.isClickable());

        a.loginButton.setClickable(false);
        h.onSuccess(200, null, "<html>erro</html>".getBytes());
        assertEquals("Resposta inesperada! Por favor, tente novamente!", dialog());
        assertTrue(a.loginButton.isClickable());

        // Server unreachable.
        System.setProperty("server_url", "http://127.0.0.1:1/");
        a.loginButton.performClick();
        waitFor(() -> a.loginButton.isClickable());
        assertEquals("Não foi possível se conectar ao servidor! Por favor, tente novamente!", dialog());
        assertEquals(View.GONE, a.listFrame.getVisibility());
    }

    @Test
    public void playlistNotInTheReplyIsNotSaved() throws Exception {
        new SaveClickListener(new LoginResponseHandler(a), new JSONObject(), "1").onClick(a.okButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Erro inesperado! Por favor, tente novamente!", dialog());
        assertEquals("Salvar", a.okButton.getText().toString());
        assertTrue(a.okButton.isClickable());
        assertNull(new DB(a).getConfigs());
        assertNull(nextStarted());
    }

    @Test
    public void sessionEndsAfterFiveMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(295));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
