package com.dorsalor.client;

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

import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;

import unnamed.ButtonClickListener;
import unnamed.DelayedRetryThread;
import unnamed.HttpUtils;
import unnamed.ProgressTicker;

public class ConfigActivity extends BaseActivity {

    public final AsyncHttpClient httpClient = new AsyncHttpClient();

    public final Handler handler = new Handler(Looper.myLooper());
    public final DelayedRetryThread taskThread = new DelayedRetryThread(this, 3);

    public ConfigActivity activity;
    public LinearLayout loginForm;
    public LinearLayout listForm;
    public Spinner serverSpinner;
    public EditText passwordField;
    public EditText loginField;
    public Button loginButton;
    public Button okButton;

    public String selectedId = "0";
    public JSONObject config;

    public void shakeLoginForm() {
        Animation anim = new TranslateAnimation(-15, 15, 0, 0);
        anim.setDuration(20);
        anim.setRepeatCount(3);
        loginForm.startAnimation(anim);
    }

    public void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        activity = this;

        HttpUtils.context = getApplicationContext();

        loginForm = findViewById(R.id.frmLogin);
        listForm = findViewById(R.id.frmList);
        serverSpinner = findViewById(R.id.list);
        loginField = findViewById(R.id.Login);
        passwordField = findViewById(R.id.Senha);
        loginButton = findViewById(R.id.Entrar);
        okButton = findViewById(R.id.Ok);

        loginForm.getBackground().setAlpha(140);
        listForm.getBackground().setAlpha(140);

        if (DB.isConfigured(this)) {
            taskThread.start();
        }

        loginButton.setOnClickListener(new ButtonClickListener(this, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.post(new ProgressTicker(this, 2));
    }

}
