/*
 * Static helpers shared by the app's screens: one database helper for the Pools table, preference
 * reads and writes, refresh throttling, connectivity and location checks, dialogs, opening links
 * in another app, and logging. requiresPoolUpdate and requiresTickerUpdate compare the current
 * time with a timestamp kept under "lastupdate_<id>" or "lastupdate". Throttling only works if
 * callers save that time, for example through saveSettingLong, after a fetch. StartUp must run
 * before anything uses mDbHelper.
 */
package com.calnerio.coinpoolmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Common {

    private static final String TAG = "CoinPoolMonitor";
    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long UPDATE_INTERVAL = 15 * 60 * 1000;

    /**
     * Public and static, so every caller shares one helper; it stays null until StartUp runs.
     */
    public static SQLiteOpenHelper mDbHelper;

    public static void StartUp(Context ctx)
    {
        // Closing the previous helper before replacing it keeps a repeated StartUp call from
        // leaving the old database connection open.
        if (mDbHelper != null)
            mDbHelper.close();
        // Built on the application context, so the helper does not hold on to the activity that
        // called StartUp. With version 1, onCreate runs only when the database file is first
        // created, so the table exists exactly once.
        mDbHelper = new SQLiteOpenHelper(ctx.getApplicationContext(), "coinpoolmonitor.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Pools (id INTEGER PRIMARY KEY AUTOINCREMENT, PoolName TEXT, PoolUrl TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static SharedPreferences getPreferences(Context ctx)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void saveSettingLong(String key, long value, Context ctx)
    {
        getPreferences(ctx).edit().putLong(key, value).apply();
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue, Context ctx)
    {
        return getPreferences(ctx).getBoolean(key, defaultValue);
    }

    public static boolean requiresPoolUpdate(int poolId, Context ctx)
    {
        // Each pool has its own timestamp key; pool 7, for example, uses "lastupdate_7", so
        // refreshing one pool does not reset another pool's interval.
        return requiresUpdate("lastupdate_" + poolId, ctx);
    }

    public static boolean requiresTickerUpdate(Context ctx)
    {
        return requiresUpdate("lastupdate", ctx);
    }

    // True when nothing is saved under the key, or 15 minutes or more have passed since.
    private static boolean requiresUpdate(String key, Context ctx)
    {
        SharedPreferences prefs = getPreferences(ctx);
        // Example: a time saved 14 minutes ago gives 840000 < 900000, so the result is false. At
        // exactly 15 minutes the >= makes it true.
        return !prefs.contains(key) || System.currentTimeMillis() - prefs.getLong(key, 0) >= UPDATE_INTERVAL;
    }

    public static boolean isConnected(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, so the null check gives false
        // instead of throwing.
        return info != null && info.isConnected();
    }

    public static void showMessage(String title, String message, Context ctx)
    {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void browseUrl(String url, Context ctx)
    {
        // Hands the URL to whichever app handles ACTION_VIEW for it, not to the in-app Browser
        // activity.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // Null when no location is known or the permission is missing.
    public static Location getLocation(Context ctx)
    {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the network provider is asked, so a location known only from GPS is not
            // returned.
            return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            return null;
        }
    }

    // True when the device's hosts file (on Android /etc links to /system/etc) maps an AdMob
    // host, as ad blockers do.
    public static boolean blocksAdMob()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader("/etc/hosts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Commented-out lines are skipped, and the match ignores case, so "AdMob" and
                // "ADMOB" both count.
                if (!line.trim().startsWith("#") && line.toLowerCase().contains("admob"))
                    return true;
            }
        } catch (IOException ex) {
            // A missing or unreadable hosts file is logged, and the method then reports that
            // nothing is blocked.
            logError("blocksAdMob", ex);
        }
        return false;
    }

    public static void logDebug(String message)
    {
        Log.d(TAG, message);
    }

    public static void logInfo(String message)
    {
        Log.i(TAG, message);
    }

    public static void logError(String message, Exception ex)
    {
        Log.e(TAG, message, ex);
    }

}
