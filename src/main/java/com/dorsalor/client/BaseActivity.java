package com.dorsalor.client;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;

public class BaseActivity extends Activity {

    protected View decorView;
    protected final Handler fullscreenHandler = new Handler(Looper.myLooper());

    private Runnable enterFullscreenRunnable = () -> enterFullscreen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);

        // Must be set before enterFullscreen, which uses it.
        decorView = getWindow().getDecorView();

        try{
            enterFullscreen();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            decorView.setOnTouchListener((v, event) -> {
                exitFullscreen();
                delayEnterFullscreen();

                // Returning true consumes every touch on the decor view.
                return true;
            });

            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // The bars came back (fullscreen flag cleared), so hide them again after the
                // delay.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    delayEnterFullscreen();
                }
            });

        } catch (Exception e) {
            Log.out("Erro ao configurar o modo tela cheia: " + e.getMessage());
        }
    }

    private void enterFullscreen() {
        try{
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Exception e) {
            Log.out("Erro ao tentar entrar no modo de tela cheia: " + e.getMessage());
        }
    }

    private void exitFullscreen() {
        try {
            // The LAYOUT_ flags stay set so content keeps its size while the bars show.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Exception e) {
            Log.out("Erro ao tentar sair do modo de tela cheia: " + e.getMessage());
        }
    }

    public void delayEnterFullscreen() {
        // Cancelling before posting keeps at most one pending re-entry, so each touch or bar
        // reappearance restarts the 3000 ms countdown.
        fullscreenHandler.removeCallbacks(enterFullscreenRunnable);
        fullscreenHandler.postDelayed(enterFullscreenRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending re-entry so it cannot run against this activity after it is destroyed.
        fullscreenHandler.removeCallbacks(enterFullscreenRunnable);
    }



}
