package com.dorsalor.client;

/**
 * The app's log: every message goes to the Android log under the app's tag.
 */
public class Log {

    public static final String TAG = "MidiaIndoor";

    public static void out(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }
}
