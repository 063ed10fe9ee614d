package com.dorsalor.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import unnamed.CrashHandler;
import unnamed.LifecycleCallbacks;
import unnamed.ServiceStarter;
import unnamed.Tracker;

public class App extends Application {

    // 1. Declare a field to hold the instance
    public static App instance;
    public final ArrayList services = new ArrayList();
    public static boolean launched;
    public static boolean exiting;


    @SuppressLint("StaticFieldLeak")
    public static App currentApp;
    public static int counter;

    @Override
    public void onCreate() {
        super.onCreate();

        // 2. Set the instance to this app
        instance = this;

        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        currentApp = this;

        startAutoService();


        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        Tracker.init(getApplicationContext());
    }

    public static void startAutoService() {
        if(currentApp == null || exiting) return;

        if(!DB.isConfigured(currentApp)) return;

        Intent intent;
        try {
            intent = new Intent(currentApp, AutoStartService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.start(currentApp, intent);
            } else {
                currentApp.startService(intent);
            }

        } catch (Exception e) {
            String s = e.getMessage();
        }

    }

    public static void exitApp(Activity activity) {
        exiting = true;
        activity.finishAffinity();

        App application = ((App) activity.getApplication());

        ArrayList services = application.services;
        for (Object obj : services.toArray()) {
            Service service = (Service) obj;
            try {
                activity.stopService(new Intent(activity, service.getClass()));
            } catch (Exception ignored) {}
        }

        services.clear();
        System.exit(0);
    }
}
