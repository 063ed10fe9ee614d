package com.dorsalor.client;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AttractiveResponseHandler;
import unnamed.HttpUtils;
import unnamed.ReportJob;
import unnamed.ServiceBinder;
import unnamed.SslSocketFactory;
import unnamed.SyncTask;

public class AttractiveService extends IntentService {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat();
    public static final AsyncHttpClient httpClient = new AsyncHttpClient();
    public static boolean playerActive;
    public JSONArray oldPlaylist;
    public JSONArray pendingItems = new JSONArray();
    public JSONObject serverTime = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public JSONObject deviceInfo = null;
    public boolean updated = false;
    public JSONObject itemMap = new JSONObject();
    public int downloadIndex = 0;
    public String downloadPercent = null;
    public final ServiceBinder binder = new ServiceBinder(this);
    public boolean force = false;
    public boolean downloading = false;

    public boolean pinging = false;

    public boolean cancelled = false;

    public AttractiveService() {
        super("AttractiveService");

        try {

            httpClient.setUserAgent(System.getProperty("http.agent"));
            httpClient.setMaxRetriesAndTimeout(0, 0);
            httpClient.setResponseTimeout(10000);
            try {
                httpClient.setSSLSocketFactory(new SslSocketFactory());

            } catch (Exception ex) {
                ex.getMessage();
            }

        } catch (Exception e) {
            String s = e.getMessage();
        }
    }

    public static void logTime() {
        Calendar calendar = Calendar.getInstance();
        timeFormat.applyPattern("HH:mm:ss");
        String str = timeFormat.format(calendar.getTime());
    }

    public static String formatSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + " B";
        }

        int unitIndex = (int) (Math.log(sizeBytes) / Math.log(1024));
        String unit = "" + "KMGTPE".charAt(unitIndex - 1);

        return String.format("%.1f %sB", sizeBytes / Math.pow(1024, unitIndex), unit);
    }

    /** The power-of-two sample size that brings the larger side of the image under max pixels. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int max, String filename) {
        int inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / inSampleSize > max) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public void sendMessage(String message) {
        try {
            Intent extrasIntent = new Intent("ATTRACTIVE_RECEIVER");
            extrasIntent.setPackage(getPackageName());
            extrasIntent.putExtra("msg", message);
            sendBroadcast(extrasIntent);
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    public void sendResult(String message) {
        try {
            Intent extrasIntent = new Intent("ATTRACTIVE_RECEIVER");
            extrasIntent.setPackage(getPackageName());
            extrasIntent.putExtra("result", message);
            sendBroadcast(extrasIntent);
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }


    public void sendPlayerMessage(String message) {
        try {
            Intent extrasIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
            extrasIntent.setPackage(getPackageName());
            if (message.indexOf("download_") == 0) {
                message = message.substring(9);
                extrasIntent.putExtra("download_status", message);
            } else {
                extrasIntent.putExtra("result", message);
            }
            extrasIntent.putExtra("updated", updated);
            extrasIntent.putExtra("force", force);
            sendBroadcast(extrasIntent);
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    public void queueDownload(String url, String directory) {
        if (url.isEmpty()) return;

        try {
            String upd = "0";
            String file;
            if (url.indexOf("tpl_") == 0) {
                upd = Functions.getTime(url);
                url = Functions.clearTime(url);
                file = directory + url + "_" + upd + ".json";

            } else if (Functions.isLoadingURL(url)) {
                upd = Functions.getTime(url);
                url = Functions.clearTime(url);
                String ext = url.substring(url.lastIndexOf("."));
                file = directory + "loading_" + upd + ext.toLowerCase();

            } else if (Functions.isServerUrl(url)) {
                upd = Functions.getTime(url);
                url = Functions.clearTime(url);
                if (Functions.isComponentUrl(url) || Cache.isMP3(url))
                    file = directory + Functions.MD5(url, upd, true);
                else
                    file = directory + Functions.MD5(url, "", true);

            } else {
                if (url.indexOf("//") == 0)
                    url = "http:" + url;
                file = directory + Functions.MD5(url, "", true);
            }

            JSONObject info = new JSONObject();
            info.put("url", url);
            info.put("file", file);
            info.put("upd", upd);

            itemMap.put(String.valueOf(itemMap.length()), info);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public void clearAll() {
        clearModules();
        clearCache(true);
        if (!downloading) {
            try {
                String path = Cache.path_songs;
                File directory = new File(path);
                File[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isFile() || !files[i].exists()) continue;
                    files[i].delete();
                }
            } catch (Exception e) {
                String s = e.getMessage();
                e.printStackTrace();
            }
        }
    }

    public void clearModules() {
        if (!downloading) {
            try {
                String path = Cache.path + "playlist.json";
                File file = new File(path);
                if (file.exists()) file.delete();

                path = Cache.path + "songs.json";
                file = new File(path);
                if (file.exists()) file.delete();

                path = Cache.path_components;
                File directory = new File(path);
                File[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isFile() || !files[i].exists()) continue;
                    files[i].delete();
                }

            } catch (Exception e) {
                String s = e.getMessage();
                e.printStackTrace();
            }
        }
    }

    public void clearCache(boolean force) {
        if (downloading) return;

        try {
            JSONArray savedItems;
            try {
                String json = Cache.readFilePlaylist();
                if (force || json == null || json.isEmpty() || json.equals(""))
                    savedItems = new JSONArray();
                else
                    savedItems = new JSONArray(json);
            } catch (Exception ex) {
                savedItems = new JSONArray();
            }
            int n = savedItems.length();
            JSONObject fileList = new JSONObject();
            for (int i = 0; i < n; i++) {
                String url = null;
                try {
                    JSONObject itm = savedItems.getJSONObject(i);
                    url = itm.getString("url");
                    url = url.replace("\\/", "/");
                    url = Functions.getUrlCache(url);

                } catch (Exception ignored) {
                }
                if (url == null) continue;
                String filename = url.substring(url.lastIndexOf("/") + 1);

                fileList.put(filename, "1");
            }

            String path = Cache.path;
            File directory = new File(path);
            File[] files = directory.listFiles();
            if (files == null || files.length <= 0) return;
            for (int i = 0; i < files.length; i++) {
                String filename = files[i].getName();
                if (!files[i].isFile() || (!force && (
                        filename.equalsIgnoreCase("playlist.json") ||
                                filename.equalsIgnoreCase("songs.json")))) continue;
                String exist = null;
                try {
                    exist = fileList.getString(filename);
                } catch (Exception ignored) {
                }
                if (exist == null && files[i].exists()) {
                    files[i].delete();
                }

            }

        } catch (Exception ex) {
            String s = ex.getMessage();
        }

    }

    public void connectServer() {
        try {
            sendMessage("Conectando-se ao servidor...");

            if (deviceInfo == null) {
                DB db = new DB(this);
                deviceInfo = db.getDeviceInfo();
            }

            RequestParams params = Configs.getServerPOST("pack");

            String url = HttpUtils.serviceUrl();

            httpClient.post(url, params, packHandler);

        } catch (Exception ex) {
            String error = ex.getMessage();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.finalize();
            httpClient.cancelAllRequests(true);
        } catch (Throwable e) {
            e.getMessage();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pinging = false;
        String cmd = "";
        Bundle extras = null;

        try {
            extras = intent != null ? intent.getExtras() : null;
            if (extras != null) {
                String cm = extras.getString("cmd");
                if (cm != null && !cm.isEmpty()) {
                    cmd = cm;
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }

        try {
            if (!cmd.isEmpty()) {

                if (cmd.equals("start")) {
                    if (PlayerActivity.running) {
                        playerActive = true;
                        sendPlayerMessage("close");
                        handler.post(closeRunnable);
                    } else {
                        playerActive = false;
                        connectServer();
                    }
                } else if (cmd.equals("download_pack")) {
                    String url = intent.hasExtra("url") ? intent.getStringExtra("url") : HttpUtils.serviceUrl();
                    if (cmd.equals("download_force")) {
                        force = true;
                    }
                    if (!downloading) {
                        downloading = true;

                        RequestParams params = Configs.getServerPOST("pack");
                        httpClient.post(url, params, packHandler);
                    }
                } else if (cmd.equals("download_force")) {
                    String url = intent.hasExtra("url") ? intent.getStringExtra("url") : HttpUtils.serviceUrl();
                    if (cmd.equals("download_force")) {
                        force = true;
                    }
                    if (!downloading) {
                        downloading = true;

                        RequestParams params = Configs.getServerPOST("pack");
                        httpClient.post(url, params, packHandler);
                    }

                } else if (cmd.equals("download_stop")) {


                } else if (cmd.equals("clear_cache")) {
                    boolean force = extras.getBoolean("force");
                    clearCache(force);
                } else if (cmd.equals("clear_modules")) {
                    clearModules();
                } else if (cmd.equals("clear_all")) {
                    clearAll();
                } else if (cmd.equals("download_ping")) {
                    String reporty = null;
                    if (intent.hasExtra("reporty")) {
                        reporty = intent.getStringExtra("reporty");
                    }

                    RequestParams params = Configs.getServerPOST("ping");
                    params.add("r", reporty);

                    params.toString();

                    pinging = true;

                    ReportJob reportRunnable = new ReportJob(this, reporty);
                    handler.post(reportRunnable);

                } else if (cmd.equals("reporty")) {
                    String reporty = null;
                    if (intent.hasExtra("reporty")) {
                        reporty = intent.getStringExtra("reporty");
                    }
                    String url = null;
                    if (intent.hasExtra("url")) {
                        url = intent.getStringExtra("url");
                    }

                    ReportJob reportRunnable = new ReportJob(this, reporty);
                    handler.post(reportRunnable);

                } else if (cmd.equals("stop")) {

                }
            }


        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    public final SyncTask closeRunnable = new SyncTask(this, 0);

    public int retries = 0;

    public final AttractiveResponseHandler packHandler = new AttractiveResponseHandler(this, 0);

    public Long lastTime = 0L;

    public final SyncTask reportRunnable = new SyncTask(this, 1);

    public String currentPid = "";

    public String previousPid = "";
}
