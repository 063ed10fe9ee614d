package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.Configs;
import com.dorsalor.midiaindoor.LoginResponseHandler;

/**
 * The login screen's "Entrar" button (kind 0): locks the button and posts the user and password;
 * the reply goes to AttractiveResponseHandler (for the midiaindoor login screen, to its
 * LoginResponseHandler), which unlocks it again.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final ConfigActivity activity;
    /** The midiaindoor login screen this button belongs to, or null. */
    private final com.dorsalor.midiaindoor.ConfigActivity twin;
    private final int kind;

    public ButtonClickListener(ConfigActivity activity, int kind) {
        this.activity = activity;
        this.twin = null;
        this.kind = kind;
    }

    public ButtonClickListener(com.dorsalor.midiaindoor.ConfigActivity activity, int kind) {
        this.activity = null;
        this.twin = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            return;
        }
        if (twin != null) {
            lock(twin.loginButton);
            String user = twin.loginInput.getText().toString();
            String pass = twin.passwordInput.getText().toString();
            twin.httpClient.post(HttpUtils.serviceUrl(), Configs.getPostLogin(user, pass), new LoginResponseHandler(twin));
            return;
        }
        lock(activity.loginButton);
        String user = activity.loginField.getText().toString();
        String pass = activity.passwordField.getText().toString();
        activity.httpClient.post(HttpUtils.serviceUrl(), Configs.getPostLogin(user, pass), new AttractiveResponseHandler(activity, 3));
    }

    /** Greys the button out with "Aguarde..." until the reply comes. */
    static void lock(Button button) {
        button.setClickable(false);
        button.setTextColor(Color.parseColor("#999999"));
        button.setText("Aguarde...");
    }
}
