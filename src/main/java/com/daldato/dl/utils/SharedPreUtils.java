/*
 * Stores ad display settings and counters as ints and longs in the private preferences file
 * dl_ad_data. Each getter and setter pair shares one key string, and the values fall into three
 * groups: the is group, the video group (Vd) and the is_no group (NoAd). setDLConfig copies server
 * settings from a JSON object into the three groups, while show counts and show times are written
 * only by their own setters.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.SharedPreferencesCompat;

import org.json.JSONObject;

public class SharedPreUtils {


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("dl_ad_data", Context.MODE_PRIVATE);
    }

    private static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    private static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * def is returned when the key has never been written; most keys here default to 0.
     */
    private static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    private static long getLong(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }


    public static int getDLIsNewUser(Context context) {
        return getInt(context, "key_dl_is_new_user", 0);
    }


    /**
     * Defaults to 1, unlike most keys, until a value is stored.
     */
    public static int getDLIsNewUserNoAd(Context context) {
        return getInt(context, "key_dl_is_new_no", 1);
    }


    /**
     * 获取pid
     */
    public static int getDLIsPid(Context context) {
        return getInt(context, "pid_dl_is", 0);
    }

    public static int getDLIsShowNum(Context context) {
        return getInt(context, "key_dl_is_show_num", 0);
    }


    /**
     * The NoAd keys use shortened strings such as key_dl_is_s_num_no, so getter and setter must be
     * changed together.
     */
    public static int getDLIsShowNumNoAd(Context context) {
        return getInt(context, "key_dl_is_s_num_no", 0);
    }

    /**
     * Returns 0 until setDLIsShowTime has run, then the epoch milliseconds of its last call.
     */
    public static long getDLIsShowTime(Context context) {
        return getLong(context, "key_dl_is_show_time", 0);
    }

    public static long getDLIsShowTimeNoAd(Context context) {
        return getLong(context, "key_dl_is_s_time_no", 0);
    }


    public static int getDLIsShowTotal(Context context) {
        return getInt(context, "key_dl_is_show_total", 0);
    }

    public static int getDLIsShowTotalNoAd(Context context) {
        return getInt(context, "key_dl_is_s_total_no", 0);
    }


    public static int getDLIsSwitch(Context context) {
        return getInt(context, "key_dl_is_switch", 0);
    }

    /**
     * Defaults to 3 until a value is stored.
     */
    public static int getDLIsSwitchNoAd(Context context) {
        return getInt(context, "key_dl_is_switch_no", 3);
    }

    public static int getDLIsTimeInterval(Context context) {
        return getInt(context, "key_dl_is_time_interval", 0);
    }

    public static int getDLIsTimeIntervalNoAd(Context context) {
        return getInt(context, "key_dl_is_interval_no", 0);
    }


    public static int getDLVdNewUser(Context context) {
        return getInt(context, "key_dl_vd_new_user", 0);
    }


    /**
     * 获取pid
     */
    public static int getDLVdPid(Context context) {
        return getInt(context, "pid_dl_vd", 0);
    }

    public static int getDLVdShowNum(Context context) {
        return getInt(context, "key_dl_vd_show_num", 0);
    }

    public static long getDLVdShowTime(Context context) {
        return getLong(context, "key_dl_vd_show_time", 0);
    }


    public static int getDLVdShowTotal(Context context) {
        return getInt(context, "key_dl_vd_show_total", 0);
    }


    public static int getDLVdSwitch(Context context) {
        return getInt(context, "key_dl_vd_switch", 0);
    }


    public static int getDLVdTimeInterval(Context context) {
        return getInt(context, "key_dl_vd_time_interval", 0);
    }

    /**
     * Reads the objects is, video and is_no; a missing object leaves its group untouched. Inside a
     * present object optInt turns absent or non-numeric fields into 0 and that 0 is stored, except
     * sid, which is written only when non-zero so a stored pid survives. Example:
     * {"is":{"sid":5,"switch":1}} stores pid 5 and switch 1 and sets new, interval and show_times
     * to 0.
     */
    public static void setDLConfig(Context context, JSONObject data) {
        JSONObject object = data.optJSONObject("is");
        if (object != null) {
            int sid = object.optInt("sid");
            if (sid != 0) {
                setDLIsPid(context, sid);
            }
            setDLIsNewUser(context, object.optInt("new"));
            setDLIsSwitch(context, object.optInt("switch"));
            setDLIsTimeInterval(context, object.optInt("interval"));
            setDLIsShowTotal(context, object.optInt("show_times"));
        }

        // video maps onto the Vd keys, which have no NoAd counterparts.
        object = data.optJSONObject("video");
        if (object != null) {
            int sid = object.optInt("sid");
            if (sid != 0) {
                setDLVdPid(context, sid);
            }
            setDLVdNewUser(context, object.optInt("new"));
            setDLVdSwitch(context, object.optInt("switch"));
            setDLVdTimeInterval(context, object.optInt("interval"));
            setDLVdShowTotal(context, object.optInt("show_times"));
        }

        // is_no carries no sid, and its new field replaces the default of 1: {"is_no":{}} stores 0
        // for new, switch, interval and show_times.
        object = data.optJSONObject("is_no");
        if (object != null) {
            setDLIsNewUserNoAd(context, object.optInt("new"));
            setDLIsSwitchNoAd(context, object.optInt("switch"));
            setDLIsTimeIntervalNoAd(context, object.optInt("interval"));
            setDLIsShowTotalNoAd(context, object.optInt("show_times"));
        }
    }


    public static void setDLIsNewUser(Context context, int value) {
        putInt(context, "key_dl_is_new_user", value);
    }


    public static void setDLIsNewUserNoAd(Context context, int value) {
        putInt(context, "key_dl_is_new_no", value);
    }


    public static void setDLIsPid(Context context, int value) {
        putInt(context, "pid_dl_is", value);
    }


    /**
     * Show counts are never written by setDLConfig; callers keep them with this and the other
     * ShowNum setters.
     */
    public static void setDLIsShowNum(Context context, int value) {
        putInt(context, "key_dl_is_show_num", value);
    }


    public static void setDLIsShowNumNoAd(Context context, int value) {
        putInt(context, "key_dl_is_s_num_no", value);
    }

    /**
     * Takes no value and stamps the current time in epoch milliseconds, as the other show-time
     * setters do.
     */
    public static void setDLIsShowTime(Context context) {
        putLong(context, "key_dl_is_show_time", System.currentTimeMillis());
    }

    public static void setDLIsShowTimeNoAd(Context context) {
        putLong(context, "key_dl_is_s_time_no", System.currentTimeMillis());
    }


    public static void setDLIsShowTotal(Context context, int value) {
        putInt(context, "key_dl_is_show_total", value);
    }


    public static void setDLIsShowTotalNoAd(Context context, int value) {
        putInt(context, "key_dl_is_s_total_no", value);
    }

    public static void setDLIsSwitch(Context context, int value) {
        putInt(context, "key_dl_is_switch", value);
    }


    public static void setDLIsSwitchNoAd(Context context, int value) {
        putInt(context, "key_dl_is_switch_no", value);
    }


    public static void setDLIsTimeInterval(Context context, int value) {
        putInt(context, "key_dl_is_time_interval", value);
    }


    public static void setDLIsTimeIntervalNoAd(Context context, int value) {
        putInt(context, "key_dl_is_interval_no", value);
    }

    public static void setDLVdNewUser(Context context, int value) {
        putInt(context, "key_dl_vd_new_user", value);
    }

    public static void setDLVdPid(Context context, int value) {
        putInt(context, "pid_dl_vd", value);
    }

    public static void setDLVdShowNum(Context context, int value) {
        putInt(context, "key_dl_vd_show_num", value);
    }

    public static void setDLVdShowTime(Context context) {
        putLong(context, "key_dl_vd_show_time", System.currentTimeMillis());
    }


    public static void setDLVdShowTotal(Context context, int value) {
        putInt(context, "key_dl_vd_show_total", value);
    }


    public static void setDLVdSwitch(Context context, int value) {
        putInt(context, "key_dl_vd_switch", value);
    }


    public static void setDLVdTimeInterval(Context context, int value) {
        putInt(context, "key_dl_vd_time_interval", value);
    }


}
