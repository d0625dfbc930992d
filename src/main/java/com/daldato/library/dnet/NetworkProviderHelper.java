/*
 * Keeps one SQLite row of per-URL metadata for a network task, keyed by a url string, with the
 * columns url, tln, het, hcl, rc and nf. The outer class is the INetworkStroage face, and the
 * inner DBHelper does the SQL, opening and closing the database on every call. Each DBHelper is
 * bound to one url key at construction, so every getter and putter reads or updates that row only.
 * initData must insert the row before any put can change anything.
 */
package com.daldato.library.dnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.daldato.library.dxbase.DXBConfig;
import com.daldato.library.dxbase.DXBLOG;
import com.daldato.library.dxbase.DXFileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The get methods each run a fresh query of the whole bound row and then pick one column from it.
 * When the row is missing or the query fails, the getters see an empty ContentValues.
 */
class NetworkProviderHelper implements INetworkStroage{

    private DBHelper dbHelper;

    NetworkProviderHelper(Context context,String tableName,String urlKey) {
        this.dbHelper = new DBHelper(context,tableName,urlKey);
    }

    @Override
    public void deleteData(@NonNull String url) {
        // Deletes by the url passed in, not by the key the helper was built with, so it can remove
        // any row in the table.
        dbHelper.delete(url);
    }

    @Override
    public int getInt(@NonNull String name, int defaultValue) {
        // With no row the ContentValues is empty, so getAsInteger returns null and defaultValue is
        // returned. For example, getInt("rc", 5) on a missing row gives 5.
        Integer val = dbHelper.query().getAsInteger(name);
        return val == null ? defaultValue : val.intValue();
    }

    @Override
    public long getLong(@NonNull String name,long defaultValue) {
        Long val = dbHelper.query().getAsLong(name);
        return val == null ? defaultValue : val.longValue();
    }

    @Nullable
    @Override
    public String getString(@NonNull String name) {
        // Returns null when the row is missing or the read failed.
        return dbHelper.query().getAsString(name);
    }

    @Override
    public void initData(@NonNull String key) {
        // getURLKeyList returns an empty list on a read error, so a failed read also leads to an
        // insert attempt here.
        List<String> keys = dbHelper.getURLKeyList();
        if(!keys.contains(key)) {
            ContentValues values = new ContentValues();
            values.put("url",key);
            // These are the starting values. For example, NetworkTaskImpl later calls
            // getLong("tln", -1), gets 0, and so its time > 0 test sends no If-Modified-Since
            // header.
            values.put("tln",0);
            values.put("het","");
            values.put("hcl","");
            values.put("rc",0);
            values.put("nf",0);
            // If the key is already present as the primary key, SQLiteDatabase.insert reports -1
            // instead of throwing, and nothing changes.
            dbHelper.insert(values);
        }
    }

    @Override
    public boolean putInt(@NonNull String key, int val) {
        ContentValues values = new ContentValues();
        values.put(key,val);
        // Only the one column in values is written, and only on the row whose url equals the bound
        // key. The result is false when no such row exists or the update throws.
        return dbHelper.update(values);
    }

    @Override
    public boolean putLong(@NonNull String key,long val) {
        ContentValues values = new ContentValues();
        values.put(key,val);
        return dbHelper.update(values);
    }

    @Override
    public boolean putString(@NonNull String key, String val) {
        ContentValues values = new ContentValues();
        values.put(key,val);
        return dbHelper.update(values);
    }

    class DBHelper extends SQLiteOpenHelper {

        private final String createSql;
        //query field
        private final String[] columns = new String[]{"url", "tln",
                "het", "hcl", "rc", "nf"};

        private final String tableName;
        /**
         * The primary-key value of the one row this helper reads and updates.
         */
        private final String url;

        public DBHelper(Context context,String tableName,String url) {
            // The database file takes the same name as the table, at schema version 1. Raising
            // that version would run onUpgrade, which drops all stored rows.
            super(context, tableName, null, 1);
            this.url = url;
            this.tableName = tableName;
            this.createSql = "CREATE TABLE " + tableName + " (" +
                    "url" + " TEXT PRIMARY KEY , " +
                    "tln"  + " INTEGER, " +
                    "het"   + " TEXT, " +
                    "hcl" + " TEXT, " +
                    "rc" + " INTEGER, " +
                    "nf" + " INTEGER" + ");";
        }


        /**
         * Uses the url argument rather than the bound field. Errors are only logged, so the caller
         * cannot tell whether a row was removed.
         */
        public void delete(String url){
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
                String where = "url" + " = ? ";
                database.delete(tableName,where,new String[]{
                        String.valueOf(url)
                });
            } catch (Exception e) {
                if(DXBConfig.LOG_ENABLED){
                    DXBLOG.logE("query contentvalue failed" + e);
                }
            }finally {
                // Every operation opens its own database handle and closes it here, so no
                // connection outlives a call.
                DXFileUtils.silentlyClose(database);
            }
        }

        /**
         * Returns a new ContentValues every call. It is filled only when a row matches the bound
         * url, and is empty otherwise or on any exception.
         */
        public ContentValues query() {
            ContentValues values = new ContentValues();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try{
                database = getReadableDatabase();
                String where = "url" + " = ? ";
                cursor = database.query(tableName,columns,where,
                        new String[]{this.url},null,null,null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Cursor indexes 0 to 5 follow the order of the columns array. tln is read as
                    // a long and rc and nf as ints, which is what the typed getters expect.
                    values.put("url", cursor.getString(0));
                    values.put("tln", cursor.getLong(1));
                    values.put("het", cursor.getString(2));
                    values.put("hcl", cursor.getString(3));
                    values.put("rc", cursor.getInt(4));
                    values.put("nf", cursor.getInt(5));
                }
            }catch (Exception e){
                if(DXBConfig.LOG_ENABLED){
                    DXBLOG.logE("query contentvalue failed" + e);
                }
            }finally {
                DXFileUtils.silentlyClose(cursor);
                DXFileUtils.silentlyClose(database);
            }
            return values;
        }

        @NonNull
        public List<String> getURLKeyList(){
            List<String> list = new ArrayList<String>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try{
                String[] field = new String[]{"url"};
                database = getReadableDatabase();
                cursor = database.query(tableName,field,null,null,null,null,null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do{
                        // The do-while is safe here because moveToFirst has just placed the cursor
                        // on a row, since the count is above zero.
                        list.add(cursor.getString(cursor.getColumnIndex("url")));
                    }while(cursor.moveToNext());
                    cursor.close();
                }
            }catch (Exception e){
                if(DXBConfig.LOG_ENABLED){
                    DXBLOG.logE("getURLKeyList failed" + e);
                }
            }finally {
                DXFileUtils.silentlyClose(cursor);
                DXFileUtils.silentlyClose(database);
            }
            return list;
        }

        /**
         * Shared by all put methods. The WHERE clause always targets the bound url.
         */
        public boolean update(ContentValues values) {
            boolean isUpdate = false;
            SQLiteDatabase database = null;
            try{
                database = getWritableDatabase();
                String where = "url" + " = ? ";
                int res = database.update(tableName, values, where, new String[]{
                        url
                });
                // update returns the number of rows changed. Because url is the primary key this
                // is 0 or 1, so true means the bound row existed.
                isUpdate = res > 0;
            }catch (Exception e){
                if(DXBConfig.LOG_ENABLED){
                    DXBLOG.logE("update contentvalue failed" + e);
                }
            }finally {
                DXFileUtils.silentlyClose(database);
            }
            return isUpdate;
        }

        public void insert(ContentValues values) {
            SQLiteDatabase database = null;
            try{
                database = getWritableDatabase();
                // Failures are logged only. The method has no return value, so callers cannot see
                // whether the row was added.
                database.insert(tableName,null,values);
            }catch (Exception e){
                if(DXBConfig.LOG_ENABLED){
                    DXBLOG.logE("insert contentvalue failed" + e);
                }
            }finally {
                DXFileUtils.silentlyClose(database);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (DXBConfig.LOG_ENABLED) {
                DXBLOG.logD("Create db "+ tableName);
            }
            // Runs only when the database file is first created.
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (DXBConfig.LOG_ENABLED) {
                DXBLOG.logD("AppDatabase onUpgrade from " + oldVersion + " to " + newVersion + ".");
            }
            // Drops the table, losing every stored row, and builds it again empty.
            db.execSQL("DROP TABLE if exists " + tableName);
            db.execSQL(createSql);
        }
    }

}
