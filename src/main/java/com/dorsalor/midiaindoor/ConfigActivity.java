/*
 * Login screen for the player. The Entrar button gets a click listener, and LoginResponseHandler,
 * SaveClickListener and SaveConfigRunnable read and write this activity's public fields to move
 * from the login frame to a playlist choice and then save it. These fields are the frames,
 * spinner, inputs, buttons, loginData and serviceVersion. A SessionTimer started in onCreate
 * returns to MainActivity through goToMain if it runs out first; the login handler cancels it once
 * playlists are shown.
 */
package com.dorsalor.midiaindoor;

import unnamed.HttpUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import logging.Logger;

import com.dorsalor.client.R;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;

import com.dorsalor.client.BaseActivity;

import unnamed.ButtonClickListener;
import unnamed.ProgressTicker;

public class ConfigActivity extends BaseActivity
{
    public LinearLayout loginFrame;
    public LinearLayout listFrame;
    public Spinner playlistSpinner;
    public EditText loginInput;
    public EditText passwordInput;
    public Button loginButton;
    public Button okButton;
    /**
     * Set to this in onCreate; the handlers use it as the Context for dialogs, the spinner adapter
     * and saving.
     */
    public ConfigActivity activityRef;
    /**
     * Bound to the looper of the thread that constructs the activity; SaveClickListener posts the
     * save step to it.
     */
    public Handler uiHandler = new Handler(Looper.myLooper());
    public AsyncHttpClient httpClient = new AsyncHttpClient();
    public SessionTimer sessionTimer = new SessionTimer(this);
    public JSONObject loginData;
    /**
     * Stays "0" until a logged-in response carries service_version; SaveConfigRunnable passes it
     * on when saving.
     */
    public String serviceVersion = "0";
    public void hide(View view){view.setVisibility(View.GONE);}
    public void show(View view){view.setVisibility(View.VISIBLE);}
    public final void startShakeAnimation(){
        // Moves the frame between 15 pixels left and right of its place; repeatCount 3 plays the
        // 20 ms pass four times, about 80 ms in all.
        Animation shakeAnimation = new TranslateAnimation(-15, 15, 0, 0);
        shakeAnimation.setDuration(20);
        shakeAnimation.setRepeatCount(3);
        loginFrame.startAnimation(shakeAnimation);
    }
    public final void goToMain(){
        overridePendingTransition(0, 0);
        startActivity(new Intent(getBaseContext(), MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Logger.log("Tela Login==================================================================");
        activityRef = this;
        HttpUtils.context = getApplicationContext();

        loginFrame = findViewById(R.id.frmLogin);
        listFrame = findViewById(R.id.frmList);
        playlistSpinner = findViewById(R.id.list);
        loginInput = findViewById(R.id.Login); //Login text field
        passwordInput = findViewById(R.id.Senha); //Senha text field
        loginButton = findViewById(R.id.Entrar); //Entrar button
        okButton = findViewById(R.id.Ok); // Ok button

        // Alpha 140 of 255 leaves both frame backgrounds partly see-through.
        loginFrame.getBackground().setAlpha(140);
        listFrame.getBackground().setAlpha(140);
        sessionTimer.start();

        loginButton.setOnClickListener(new ButtonClickListener(this, 0)); //listener de clique do botão ENTRAR
    }
    @Override
    public final void onDestroy(){
        super.onDestroy();
        uiHandler.post(new ProgressTicker(this, 6));
    }
}
