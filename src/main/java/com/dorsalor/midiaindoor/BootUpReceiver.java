/*
 * Reacts to any broadcast it receives by opening MainActivity in a new task. On Android 9 and
 * older it first logs whether a network connection is available.
 */
package com.dorsalor.midiaindoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import logging.Logger;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The connectivity check runs only on API 28 and below. Any exception, such as a missing
        // service, is logged as no connection and does not stop the launch.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P){
            try{
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                Logger.log((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())?
                        "LumenBroadcast: Conectado a internet!":"LumenBroadcast: Sem conexão com a internet!");
            } catch (Exception e){
                Logger.log("LumenBroadcast[ERROR]: Sem conexão com a internet!");
            }
        }
        Intent mainIntent = new Intent(context, MainActivity.class);
        // A receiver has no activity context, so the activity can only be started in a new task.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }
}
