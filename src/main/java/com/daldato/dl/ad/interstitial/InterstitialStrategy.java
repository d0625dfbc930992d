package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.SharedPreUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The show rules of one config section: "is_no" reads the *NoAd values, any other name the DLIs
 * values.
 */
public class InterstitialStrategy {
    private Context context;
    /**
     * Chooses between two sets of settings, counters and show times that never mix.
     */
    private boolean noAd;

    public InterstitialStrategy(Context context, String name) {
        this.context = context;
        this.noAd = "is_no".equals(name);
    }

    /**
     * Returns true when the show is blocked: the switch is 0, the app was installed fewer than
     * "new" hours ago, the last show was fewer than "interval" minutes ago, or today's shows have
     * reached a positive "show_times".
     */
    public boolean strategy(AdData adData) {
        int switchValue = noAd ? SharedPreUtils.getDLIsSwitchNoAd(context)
                : SharedPreUtils.getDLIsSwitch(context);
        int newUserHours = noAd ? SharedPreUtils.getDLIsNewUserNoAd(context)
                : SharedPreUtils.getDLIsNewUser(context);
        int intervalMinutes = noAd ? SharedPreUtils.getDLIsTimeIntervalNoAd(context)
                : SharedPreUtils.getDLIsTimeInterval(context);
        int showTotal = noAd ? SharedPreUtils.getDLIsShowTotalNoAd(context)
                : SharedPreUtils.getDLIsShowTotal(context);
        long now = System.currentTimeMillis();

        if (switchValue == 0) {
            return true;
        }
        // An int number of hours times a long gives a long, so this cannot overflow. With "new" at
        // 24 the block lasts 86,400,000 ms, so an app installed 10 hours ago is blocked.
        if (now - getFirstInstallTime() < newUserHours * DateUtils.HOUR_IN_MILLIS) {
            return true;
        }
        // With "interval" at 30, a show 20 minutes ago blocks and one 31 minutes ago passes this
        // check.
        if (now - getShowTime() < intervalMinutes * DateUtils.MINUTE_IN_MILLIS) {
            return true;
        }
        // A "show_times" of 0 or below means there is no daily cap.
        return showTotal > 0 && getTodayShowNum() >= showTotal;
    }

    /**
     * Counts a show for today and stores its time.
     */
    public void show() {
        // Must run before the setters, because the day test reads the old show time. The first
        // show of a new day stores 1.
        int num = getTodayShowNum() + 1;
        if (noAd) {
            SharedPreUtils.setDLIsShowNumNoAd(context, num);
            SharedPreUtils.setDLIsShowTimeNoAd(context);
        } else {
            SharedPreUtils.setDLIsShowNum(context, num);
            SharedPreUtils.setDLIsShowTime(context);
        }
    }

    private long getShowTime() {
        return noAd ? SharedPreUtils.getDLIsShowTimeNoAd(context)
                : SharedPreUtils.getDLIsShowTime(context);
    }

    /**
     * Days are compared in the device's default time zone. A count from an earlier day is ignored
     * rather than reset.
     */
    private int getTodayShowNum() {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (!day.format(new Date(getShowTime())).equals(day.format(new Date()))) {
            return 0;
        }
        return noAd ? SharedPreUtils.getDLIsShowNumNoAd(context)
                : SharedPreUtils.getDLIsShowNum(context);
    }

    private long getFirstInstallTime() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // An install time of 0 means the new-user rule never blocks.
            return 0;
        }
    }
}
