package com.dorsalor.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * The one SQLite store of the player: the chosen configuration (client id, playlist id, security
 * key, screen info, service version) and the server clock (server time and the local time it was
 * received at), in a single row.
 */
public class DB extends SQLiteOpenHelper {

    private static final String TABLE = "configs";

    public DB() {
        this(App.instance);
    }

    public DB(Context context) {
        super(context, Configs.db, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, cid TEXT, sid TEXT, security_key TEXT,"
                + " tela TEXT, service_version TEXT, local INTEGER, server INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static boolean isConfigured(Context context) {
        return new DB(context).getConfigs() != null;
    }

    /** The stored row, or null when nothing is stored. */
    private JSONObject row() {
        try (Cursor c = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{"1"}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!c.isNull(i)) row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
            }
            return row;
        } catch (Exception e) {
            Log.out("DB: " + e.getMessage());
            return null;
        } finally {
            close();
        }
    }

    /** The configuration (cid, sid, security_key, tela, service_version), or null when none is stored. */
    public JSONObject getConfigs() {
        JSONObject row = row();
        return row != null && row.has("cid") ? row : null;
    }

    /** Same as getConfigs; with the server clock ("server", "local") once one was received. */
    public JSONObject read() {
        return getConfigs();
    }

    /** The server clock: "server" and "local" times in ms; empty when none was received. */
    public JSONObject getHoraCerta() {
        JSONObject row = row();
        JSONObject time = new JSONObject();
        try {
            if (row != null && row.has("server")) {
                time.put("server", row.getLong("server"));
                time.put("local", row.getLong("local"));
            }
        } catch (Exception ignored) {
        }
        return time;
    }

    /** The screen info stored with the configuration, or null. */
    public JSONObject getDeviceInfo() {
        try {
            return new JSONObject(getConfigs().getString("tela"));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean save(String serviceVersion, String cid, String sid, String securityKey, Object tela) {
        ContentValues values = new ContentValues();
        values.put("service_version", serviceVersion);
        values.put("cid", cid);
        values.put("sid", sid);
        values.put("security_key", securityKey);
        values.put("tela", String.valueOf(tela));
        return write(values);
    }

    /** Stores the server time t (ms) with the local time it was received at. */
    public boolean saveTime(long t) {
        ContentValues values = new ContentValues();
        values.put("server", t);
        values.put("local", System.currentTimeMillis());
        return write(values);
    }

    private boolean write(ContentValues values) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db.update(TABLE, values, "id = ?", new String[]{"1"}) > 0) return true;
            values.put("id", 1);
            return db.insert(TABLE, null, values) != -1;
        } catch (Exception e) {
            Log.out("DB: " + e.getMessage());
            return false;
        } finally {
            close();
        }
    }

    public void clear() {
        try {
            getWritableDatabase().delete(TABLE, null, null);
        } finally {
            close();
        }
    }
}
