/*
 * Drives one interstitial through load, show, click and close under Robolectric and prints each
 * listener callback. The listener records every callback in events, and each step waits on that
 * list before taking the next, so the steps follow the order in which the ad fires its callbacks.
 * Robolectric only records started activities, so the test builds InterstitialAdActivity from the
 * recorded intent and clicks its views itself.
 */
package com.daldato.example;

import static com.daldato.LocalServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.interstitial.DLInterstitialAd;
import com.daldato.dl.ad.interstitial.InterstitialAdActivity;
import com.daldato.dl.ad.interstitial.InterstitialAdListener;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A short host app under Robolectric: loads, shows, taps and closes an interstitial from the ad
 * server at dl_ad_server, which is the stand-in in stubs/adserver (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialExample {
    /**
     * Filled by listener callbacks and read by the await conditions on the test thread; a
     * copy-on-write list lets both use it at the same time.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    private void print(String event) {
        System.out.println("listener: " + event);
        events.add(event);
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SharedPreUtils.setDLConfig(context, new JSONObject("{\"is\":{\"sid\":1001,\"switch\":1}}"));

        DLInterstitialAd ad = new DLInterstitialAd(context);
        ad.setAdListener(new InterstitialAdListener() {
            public void onAdLoaded(DLInterstitialAd ad) {
                print("onAdLoaded");
            }

            public void onAdClicked(DLInterstitialAd ad) {
                print("onAdClicked");
            }

            public void onInterstitialDisplayed(DLInterstitialAd ad) {
                print("onInterstitialDisplayed");
            }

            public void onInterstitialDismissed(DLInterstitialAd ad) {
                print("onInterstitialDismissed");
            }

            public void onError(DLInterstitialAd ad, AdError error) {
                print("onError " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        });

        ad.loadAd();
        // Any first event ends the wait, onError as well as onAdLoaded, so isReadyToShow is
        // printed whichever one came.
        await(() -> !events.isEmpty());
        System.out.println("isReadyToShow: " + ad.isReadyToShow());
        ad.show();

        // Robolectric does not launch the activity that show started; it only records the intent,
        // which is taken here and used to build and set up the activity by hand.
        Intent intent = shadowOf(context).getNextStartedActivity();
        ActivityController<InterstitialAdActivity> activity =
                Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
        await(() -> events.contains("onInterstitialDisplayed"));

        // Clicks the ad's root view; the intent that the click started is read from Robolectric's
        // record once onAdClicked has arrived.
        activity.get().findViewById(R.id.rl_parent).performClick();
        await(() -> events.contains("onAdClicked"));
        System.out.println("opened: " + shadowOf(context).getNextStartedActivity().getDataString());

        activity.get().findViewById(R.id.iv_close).performClick();
        // Robolectric does not finish the activity by itself, so the test walks it through pause,
        // stop and destroy before waiting for onInterstitialDismissed.
        activity.pause().stop().destroy();
        await(() -> events.contains("onInterstitialDismissed"));
        ad.destroy();
        // lets the last reports reach the server
        Thread.sleep(1000);
    }
}
