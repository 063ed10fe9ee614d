package unnamed;

import android.graphics.Color;
import android.view.View;

import com.dorsalor.client.ConfigActivity;
import com.dorsalor.client.Configs;

/**
 * The login screen's "Entrar" button (kind 0): locks the button and posts the user and password;
 * the reply goes to AttractiveResponseHandler, which unlocks it again.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final ConfigActivity activity;
    private final int kind;

    public ButtonClickListener(ConfigActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            return;
        }
        activity.loginButton.setClickable(false);
        activity.loginButton.setTextColor(Color.parseColor("#999999"));
        activity.loginButton.setText("Aguarde...");
        String user = activity.loginField.getText().toString();
        String pass = activity.passwordField.getText().toString();
        activity.httpClient.post(HttpUtils.serviceUrl(), Configs.getPostLogin(user, pass), new AttractiveResponseHandler(activity, 3));
    }
}
