/*
 * Static helpers that store and read pool records in the SQLite table "Pools", where each record
 * is a name and a URL under an integer id. All of them open the database through Common.mDbHelper,
 * so that helper must exist before any call. The write methods insert, update or delete one row by
 * id. The read methods turn cursor rows into HashMaps keyed "id", "pool" and "url", which is the
 * shape the pool list screen binds to and indexes into. No state is kept between calls.
 */
package com.calnerio.coinpoolmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class PoolManager {

    @SuppressWarnings("unused")
    public static long AddPool(String PoolName, String PoolUrl)
    {
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("PoolName", PoolName);
        values.put("PoolUrl", PoolUrl);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; that value is
        // passed straight back to the caller.
        long newRowId = db.insert("Pools","null",values);

        return newRowId;

    }

    @SuppressWarnings("unused")
    public static long UpdatePool(int PoolId, String PoolName, String PoolUrl)
    {
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("PoolName", PoolName);
        values.put("PoolUrl", PoolUrl);

        // The where clause is built from the id, and update returns how many rows changed, widened
        // here to long; an id with no row gives 0.
        long result = db.update("Pools", values, "id=" + PoolId,null);

        return result;

    }

    public static void DeletePool(int PoolId)
    {
        // An id that matches no row deletes nothing and raises no error.
        String strSQL = "DELETE FROM Pools "
                + "WHERE id=" + PoolId;
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();
        db.execSQL(strSQL);
    }

    public static ArrayList<HashMap<String, Object>> getPools(Context ctx)
    {
        ArrayList<HashMap<String, Object>> hashList=new ArrayList<HashMap<String, Object>>();

        Common.logDebug("getPools");
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();
        // Rows come back ordered by PoolName, so the list is alphabetical and a list index maps to
        // one row only until the table changes.
        Cursor mcr = db.query("Pools", new String[]{"id", "PoolName", "PoolUrl"}, null, null, null, null,
                "PoolName");
        if (mcr != null)
        {
            // moveToFirst is false on an empty table, so the caller gets an empty list rather than
            // null.
            if (mcr.moveToFirst())
            {
                do {
                    String pool = mcr.getString(mcr.getColumnIndex("PoolName"));
                    String url = mcr.getString(mcr.getColumnIndex("PoolUrl"));
                    int id = mcr.getInt(mcr.getColumnIndex("id"));
                    // The map keys differ from the column names: PoolName becomes "pool" and
                    // PoolUrl becomes "url", and callers must use these keys.
                    HashMap<String, Object> entitiesHashMap=new HashMap<String, Object>();
                    entitiesHashMap.put("id", id);
                    entitiesHashMap.put("pool", pool);
                    entitiesHashMap.put("url", url);
                    hashList.add(entitiesHashMap);

                } while (mcr.moveToNext());
            }

            mcr.close();
        }

        return hashList;
    }




    public static HashMap<String, Object> getPool(int PoolId, Context ctx)
    {
        // Stays null when no row has this id, so callers must check for null.
        HashMap<String, Object> entitiesHashMap = null;
        Common.logDebug("getPool");
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();
        Cursor mcr = db.query("Pools", new String[]{"id", "PoolName", "PoolUrl"}, "id=" + PoolId, null, null, null,
                "PoolName");
        if (mcr != null)
        {
            if (mcr.moveToFirst())
            {
                do {
                    // A fresh map is built for each row, so if several rows matched, the last one
                    // read would be returned.
                    entitiesHashMap = new HashMap<String, Object>();
                    String pool = mcr.getString(mcr.getColumnIndex("PoolName"));
                    String url = mcr.getString(mcr.getColumnIndex("PoolUrl"));
                    int id = mcr.getInt(mcr.getColumnIndex("id"));

                    entitiesHashMap.put("id", id);
                    entitiesHashMap.put("pool", pool);
                    entitiesHashMap.put("url", url);


                } while (mcr.moveToNext());
            }

            mcr.close();
        }

        return entitiesHashMap;
    }




    public static String getPoolUrl(int PoolId, Context ctx)
    {
        // Defaults to an empty string, which is what the caller gets when no row has the id or the
        // cursor is null.
        String retUrl = "";
        Common.logDebug("getPoolUrl");
        SQLiteDatabase db = Common.mDbHelper.getWritableDatabase();
        Cursor mcr = db.query("Pools", new String[]{"id", "PoolName", "PoolUrl"}, "id=" + PoolId, null, null, null,
                "PoolName");
        if (mcr != null)
        {
            if (mcr.moveToFirst())
            {
                do {

                    String pool = mcr.getString(mcr.getColumnIndex("PoolName"));
                    String url = mcr.getString(mcr.getColumnIndex("PoolUrl"));
                    // Each row read overwrites retUrl, so the last matching row decides the
                    // result.
                    retUrl = url;
                    int id = mcr.getInt(mcr.getColumnIndex("id"));



                } while (mcr.moveToNext());
            }

            mcr.close();
        }

        return retUrl;
    }

}
