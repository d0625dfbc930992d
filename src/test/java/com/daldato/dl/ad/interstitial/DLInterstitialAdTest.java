/*
 * Drives the interstitial ad end to end under Robolectric against a local server that serves the
 * ad list at /ads, images from a stubs folder under /img/, and accepts reports at /report. Each
 * test starts from a reset controller singleton and a config whose is section sets sid 1001 and
 * switch 1. Listener callbacks land in events as strings, and expect() waits for one and removes
 * it, so a later wait needs a new callback. The server fields are volatile because server threads
 * read them while a test changes them.
 */
package com.daldato.dl.ad.interstitial;

import static com.daldato.LocalServer.await;
import static com.daldato.LocalServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.daldato.LocalServer;
import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DLInterstitialAdTest {
    /**
     * Written from callback threads and polled by the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Application context;
    private LocalServer server;
    private DLInterstitialAd ad;
    private volatile int adsStatus = 200;
    private volatile boolean adsBroken;
    private volatile String pkg = "com.example.game";
    private volatile String bkg = "/img/bkg.png";

    @Before
    public void setUp() throws Exception {
        // Clears the static instance through reflection so controller state built in one test does
        // not carry into the next.
        Field instance = InterstitialControler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // A fixed port, unlike the other tests; setUp fails if it is already taken.
        server = new LocalServer(8765);
        // adsBroken swaps in an empty JSON object, which loadFailuresReportTheirCodes expects to
        // surface as an internal error.
        server.on("/ads", exchange -> send(exchange, adsStatus, "application/json", (adsBroken ? "{}" : adsJson()).getBytes()));
        server.on("/img/", exchange -> {
            // substring(5) strips the leading "/img/", so /img/bkg.png reads
            // stubs/adserver/img/bkg.png; a missing file gets 404 with no body.
            Path png = Paths.get("stubs/adserver/img", exchange.getRequestURI().getPath().substring(5));
            send(exchange, Files.exists(png) ? 200 : 404, "image/png", Files.exists(png) ? Files.readAllBytes(png) : new byte[0]);
        });
        server.on("/report", exchange -> send(exchange, 200, "text/plain", new byte[0]));
        // sid 1001 matches the pid in the expected /ads query, and switch 1 lets shows pass the
        // strategy check until a test changes it.
        config("{\"is\":{\"sid\":1001,\"switch\":1}}");

        ad = new DLInterstitialAd(context);
        ad.setAdListener(new InterstitialAdListener() {
            public void onAdLoaded(DLInterstitialAd ad) {
                events.add("loaded");
            }

            public void onAdClicked(DLInterstitialAd ad) {
                events.add("clicked");
            }

            public void onInterstitialDisplayed(DLInterstitialAd ad) {
                events.add("displayed");
            }

            public void onInterstitialDismissed(DLInterstitialAd ad) {
                events.add("dismissed");
            }

            public void onError(DLInterstitialAd ad, AdError error) {
                events.add("error:" + error.getErrorCode());
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String adsJson() {
        // Builds a one-ad list with id 7; the description is itself a JSON string, so it is quoted
        // into the outer document, and its image URLs point back at this server.
        String description = "{\"description\":[{\"name\":\"bkg_img\",\"value\":\"" + server.url(bkg)
                + "\"},{\"name\":\"button_img\",\"value\":\"" + server.url("/img/button.png") + "\"}]}";
        return "{\"logId\":\"log1\",\"list\":[{\"id\":7,\"pkg\":\"" + pkg + "\",\"adUrl\":\"market://details?id="
                + pkg + "\",\"description\":" + JSONObject.quote(description) + "}]}";
    }

    private void config(String json) throws Exception {
        SharedPreUtils.setDLConfig(context, new JSONObject(json));
    }

    private void expect(String event) throws InterruptedException {
        // Removing the match both ends the wait and consumes the event.
        await(() -> events.remove(event));
    }

    private void expectReport(String part) throws InterruptedException {
        // Looks through the whole request log, so the report may have arrived at any point before
        // the check.
        await(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /report") && r.contains(part)));
    }

    private void load() throws InterruptedException {
        ad.loadAd();
        expect("loaded");
    }

    /**
     * Robolectric records started activities without launching them, so the activity is built from
     * the recorded intent; the awaited event may be an error rather than displayed.
     */
    private ActivityController<InterstitialAdActivity> show(String expected) throws Exception {
        load();
        ad.show();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InterstitialAdActivity> activity =
                Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
        expect(expected);
        return activity;
    }

    @Test
    public void loadReportsAdLoaded() throws Exception {
        load();
        assertTrue(ad.isReadyToShow());
        // The trailing space stands for the empty GET body as logged by LocalServer.
        assertEquals("GET /ads?pid=1001 ", server.requests.get(0));
    }

    @Test
    public void showDisplaysTheAd() throws Exception {
        ActivityController<InterstitialAdActivity> activity = show("displayed");
        assertEquals(View.VISIBLE, activity.get().findViewById(R.id.iv_close).getVisibility());
        // Showing consumes the loaded ad, so it is no longer ready.
        assertFalse(ad.isReadyToShow());
        expectReport("\"type\":\"invoke_show\"");
        expectReport("\"type\":\"show\",\"code\":0,\"id\":7,\"sid\":1001,\"logId\":\"log1\"");
    }

    @Test
    public void tapReportsClickAndOpensTheAdUrl() throws Exception {
        // A tap anywhere on the ad layout counts as a click.
        show("displayed").get().findViewById(R.id.rl_parent).performClick();
        expect("clicked");
        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.game", view.getDataString());
        expectReport("\"type\":\"click\"");
    }

    @Test
    public void closeReportsDismissed() throws Exception {
        ActivityController<InterstitialAdActivity> activity = show("displayed");
        activity.get().findViewById(R.id.iv_close).performClick();
        assertTrue(activity.get().isFinishing());
        // Runs the lifecycle through destroy before waiting for dismissed.
        activity.pause().stop().destroy();
        expect("dismissed");
        expectReport("\"type\":\"close\"");
    }

    @Test
    public void destroyDropsPendingCallbacks() throws Exception {
        // The first load's loaded event is consumed by expect, so any loaded seen afterwards could
        // only come from the second load, which destroy must cancel.
        load();
        ad.loadAd();
        ad.destroy();
        // Flushes everything posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("loaded"));
    }

    @Test
    public void setDLConfigStoresEachSection() throws Exception {
        // Every value is distinct, so a getter reading the wrong key fails.
        config("{\"is\":{\"sid\":5,\"new\":1,\"switch\":2,\"interval\":3,\"show_times\":4},"
                + "\"video\":{\"sid\":6,\"new\":7,\"switch\":8,\"interval\":9,\"show_times\":10},"
                + "\"is_no\":{\"new\":11,\"switch\":12,\"interval\":13,\"show_times\":14}}");
        assertEquals(5, SharedPreUtils.getDLIsPid(context));
        assertEquals(1, SharedPreUtils.getDLIsNewUser(context));
        assertEquals(2, SharedPreUtils.getDLIsSwitch(context));
        assertEquals(3, SharedPreUtils.getDLIsTimeInterval(context));
        assertEquals(4, SharedPreUtils.getDLIsShowTotal(context));
        assertEquals(6, SharedPreUtils.getDLVdPid(context));
        assertEquals(7, SharedPreUtils.getDLVdNewUser(context));
        assertEquals(8, SharedPreUtils.getDLVdSwitch(context));
        assertEquals(9, SharedPreUtils.getDLVdTimeInterval(context));
        assertEquals(10, SharedPreUtils.getDLVdShowTotal(context));
        assertEquals(11, SharedPreUtils.getDLIsNewUserNoAd(context));
        assertEquals(12, SharedPreUtils.getDLIsSwitchNoAd(context));
        assertEquals(13, SharedPreUtils.getDLIsTimeIntervalNoAd(context));
        assertEquals(14, SharedPreUtils.getDLIsShowTotalNoAd(context));

        // A sid of 0, an empty video section and an empty config all leave earlier values in
        // place: pids stay 5 and 6, switch stays 1 and the no-ad switch stays 12.
        config("{\"is\":{\"sid\":0,\"switch\":1},\"video\":{}}");
        assertEquals(5, SharedPreUtils.getDLIsPid(context));
        assertEquals(6, SharedPreUtils.getDLVdPid(context));
        config("{}");
        assertEquals(5, SharedPreUtils.getDLIsPid(context));
        assertEquals(1, SharedPreUtils.getDLIsSwitch(context));
        assertEquals(12, SharedPreUtils.getDLIsSwitchNoAd(context));
    }

    @Test
    public void loadFailuresReportTheirCodes() throws Exception {
        // The HTTP status of a failed fetch is passed on as the error code.
        adsStatus = 500;
        ad.loadAd();
        expect("error:500");
        adsStatus = 200;
        adsBroken = true;
        ad.loadAd();
        expect("error:" + AdError.INTERNAL_ERROR.getErrorCode());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails before any request, so only the first two loads
        // reached the server.
        shadowOf(manager).setActiveNetworkInfo(null);
        ad.loadAd();
        expect("error:" + AdError.NETWORK_ERROR.getErrorCode());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void readinessCheckDuringAFetchSeesAWholeCache() throws Exception {
        // A minimal model with one ad and an empty description list, enough for the cache to hold
        // one entry.
        AdModel model = new AdModel(1001, new JSONObject("{\"list\":[{\"id\":7,\"description\":"
                + JSONObject.quote("{\"description\":[]}") + "}]}"));
        InterstitialCacheManager cache = new InterstitialCacheManager(context, 1001,
                InterstitialControler.getInstance().internalListener);
        cache.onSuccess(200, model);
        // One thread keeps storing the same model while the test thread reads; no read may find
        // the cache empty during an update.
        Thread fetches = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                cache.onSuccess(200, model);
            }
        });
        fetches.start();
        while (fetches.isAlive()) {
            assertNotNull(cache.getValidAdData());
        }
    }

    @Test
    public void showWithNothingCachedIsNoFill() throws Exception {
        // Showing without a loaded ad gives no fill and starts no activity.
        ad.show();
        expect("error:" + AdError.NO_FILL.getErrorCode());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void eachStrategyRuleBlocksTheShow() throws Exception {
        load();
        String blocked = "error:" + AdError.DL_STRATEGY_ERROR.getErrorCode();
        // Each block below breaks one rule while the loaded ad stays cached, since a blocked show
        // does not consume it.
        config("{\"is\":{\"switch\":0}}");
        ad.show();
        expect(blocked);

        config("{\"is\":{\"switch\":1,\"new\":24}}");
        // An install time of now makes the app a new user under the new rule.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        ad.show();
        expect(blocked);

        config("{\"is\":{\"switch\":1,\"interval\":10}}");
        // Records a show just now, which the interval of 10 forbids repeating.
        SharedPreUtils.setDLIsShowTime(context);
        ad.show();
        expect(blocked);

        config("{\"is\":{\"switch\":1,\"show_times\":2},\"is_no\":{\"switch\":0}}");
        // Two shows already made against a limit of 2.
        SharedPreUtils.setDLIsShowNum(context, 2);
        ad.show();
        expect(blocked);

        // The is_no section applies now, and its switch 0 blocks even with the show count back at
        // 0.
        ad.setStrategy("is_no");
        SharedPreUtils.setDLIsShowNum(context, 0);
        ad.show();
        expect(blocked);
        assertNull(shadowOf(context).getNextStartedActivity());

        // yesterday's shows don't count, and the show starts today's count
        ad.setStrategy("is");
        SharedPreUtils.setDLIsShowNum(context, 5);
        // Writes the stored show time directly, two days (2 × 86400000 ms) back; with show_times 2
        // still configured, a count of 5 would block if it were counted.
        context.getSharedPreferences("dl_ad_data", 0).edit()
                .putLong("key_dl_is_show_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        ad.show();
        assertEquals(InterstitialAdActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SharedPreUtils.getDLIsShowNum(context));
    }

    @Test
    public void failedBackgroundImageReportsImageError() throws Exception {
        // The ad list now names an image the server answers with 404.
        bkg = "/img/missing.png";
        show("error:" + AdError.IMAGE_DOWNLOAD_FAIL_ERROR.getErrorCode());
        assertFalse(events.contains("displayed"));
        // The show report carries code 4 here instead of the 0 of a good show.
        expectReport("\"type\":\"show\",\"code\":4");
    }

    @Test
    public void installedPackageIsNotReadyToShow() throws Exception {
        // An ad for the test app's own package is seen as installed: it is not ready, and an
        // installed report is sent.
        pkg = context.getPackageName();
        load();
        assertFalse(ad.isReadyToShow());
        expectReport("\"type\":\"installed\"");
    }

    @Test
    public void adDataParsesItsDescriptionAndSurvivesAParcel() throws Exception {
        AdData adData = new AdData("lic", "log1", 1001, "native", new JSONObject(adsJson())
                .getJSONArray("list").getJSONObject(0));
        // The image URLs come out of the nested description string built by adsJson.
        assertEquals(server.url("/img/bkg.png"), adData.getBkgImg());
        assertEquals(server.url("/img/button.png"), adData.getButtonImg());
        assertFalse(adData.isVideo());

        Parcel parcel = Parcel.obtain();
        adData.writeToParcel(parcel, 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        AdData copy = AdData.CREATOR.createFromParcel(parcel);
        assertEquals(adData.getBkgImg(), copy.getBkgImg());
        assertEquals(1001, copy.getsId());
        assertEquals("market://details?id=com.example.game", copy.duAdData.adUrl);
    }
}
