package com.dorsalor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

import unnamed.ForegroundCompat;
import unnamed.MultiTaskRunnable;
import unnamed.NotificationBuilder;

public class AutoStartService extends Service {

    public boolean running = false;
    public final Handler handler = new Handler(Looper.myLooper());

    public final MultiTaskRunnable taskRunnable = new MultiTaskRunnable(this, 1);

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Adiciona à lista de serviços da App para controle center
        App currentApp = (App) this.getApplication();
        ArrayList services = currentApp.services;
        if (!services.contains(this)) services.add(this);

        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "default";
            CharSequence name = "Canal padr\u00e3o";
            String description = "Canal de servi\u00e7o silencioso";

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);

            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            NotificationBuilder mBuilder = new NotificationBuilder(this, CHANNEL_ID);
            Notification base = mBuilder.notification;

            // icon only displays on status bar
            base.icon = R.mipmap.ic_launcher;

            mBuilder.priority = Notification.PRIORITY_MIN;

            mBuilder.localOnly = true;
            base.flags = Notification.FLAG_ONGOING_EVENT | base.flags;
            mBuilder.category = Notification.CATEGORY_SERVICE;

            mBuilder.contentText = null; // Blank content text
            mBuilder.contentTitle = null; // Blank content title

            Notification notification = mBuilder.build();
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundCompat.startForeground(this, notification);
            } else {
                startForeground(1, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(taskRunnable);
        // Remove da lista de serviços da App para controle center
        App currentApp = (App) this.getApplication();
        currentApp.services.remove(this);

        App.startAutoService();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) return START_STICKY;
        running = true;

        handler.postDelayed(taskRunnable, 20000);

        return START_STICKY;
    }
}
