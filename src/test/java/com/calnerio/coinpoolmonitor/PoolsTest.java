/*
 * Robolectric tests of the main pool list screen and the screens it opens. They cover listing
 * pools by name, adding from the menu and removing through the long-press menu. They also check
 * that a pool opens either the stats screen or the in-app browser, depending on its URL. The
 * exchange-rate ticker is tested, including its pause on leaving, along with the exchange rates
 * screen, turning the ticker off in preferences, the help link and ads in the free build. Tests
 * that need rates serve a fixed JSON array on local port 80. Most other tests point pools at port
 * 1, where nothing is expected to answer.
 */
package com.calnerio.coinpoolmonitor;

import static com.calnerio.coinpoolmonitor.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import coinchoose.RatesServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {

    /**
     * Five coins including BTC, which the app leaves out, so four rates remain: LTC, DOGE, FTC and
     * NMC, in that order.
     */
    static final String RATES = "[{\"symbol\":\"BTC\",\"price\":\"1\",\"exchange\":\"A\"},"
            + "{\"symbol\":\"LTC\",\"price\":\"0.02\",\"exchange\":\"B\"},"
            + "{\"symbol\":\"DOGE\",\"price\":\"0.0001\",\"exchange\":\"C\"},"
            + "{\"symbol\":\"FTC\",\"price\":\"0.0003\",\"exchange\":\"D\"},"
            + "{\"symbol\":\"NMC\",\"price\":\"0.004\",\"exchange\":\"E\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer rates;

    /** The exchange-rate stand-in, where www.coinchoose.com points (stubs/hosts). */
    void serveRates() throws Exception {
        // The file takes its name from the path of the app's rates URL, so that request finds it.
        Files.writeString(new File(folder.getRoot(), "api.php").toPath(), RATES);
        // Port 80, because the app's rates URL carries no port of its own.
        rates = RatesServer.start(folder.getRoot(), 80);
    }

    @After
    public void stopRates() {
        // Only tests that called serveRates have a server to stop.
        if (rates != null)
            rates.stop(0);
    }

    static String row(ListView list, int position) {
        // Each pool row is expected to be a TextView holding the pool's name.
        return text((TextView) list.getChildAt(position));
    }

    @Test
    public void listsPoolsByNameAndRebuildsOnStart() {
        ActivityController<Pools> pools = launch();
        assertEquals(0, pools.get().getListView().getCount());
        PoolManager.AddPool("Zeta", "http://127.0.0.1:1/a");
        PoolManager.AddPool("Alpha", "http://127.0.0.1:1/b");
        // The lifecycle cycle lets Pools rebuild its list from storage; Alpha then lists before
        // Zeta, though it was added after it.
        pools.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha", row(pools.get().getListView(), 0));
        assertEquals("Zeta", row(pools.get().getListView(), 1));
    }

    @Test
    public void addsPoolFromMenu() {
        ActivityController<Pools> pools = launch();
        pickMenuItem(pools.get(), R.id.action_add_pool);
        PoolConfig config = follow(pools.get(), PoolConfig.class).get();
        assertEquals("", text(config.txtPoolName));
        config.txtPoolName.setText("New pool");
        config.txtPoolUrl.setText("http://127.0.0.1:1/stats");
        config.findViewById(R.id.btnSave).performClick();
        assertTrue(config.isFinishing());
        pools.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New pool", row(pools.get().getListView(), 0));
    }

    @Test
    public void removesPoolFromContextMenu() {
        ActivityController<Pools> pools = launch();
        PoolManager.AddPool("a", "http://127.0.0.1:1/a");
        PoolManager.AddPool("b", "http://127.0.0.1:1/b");
        pools.pause().stop().restart().start().resume();
        ListView list = pools.get().getListView();
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performLongClick();
        // Item 0 of the long-press dialog is expected to delete the pool, leaving one row and only
        // "b" in storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, list.getCount());
        assertEquals("b", PoolManager.getPools(pools.get()).get(0).get("pool"));
    }

    @Test
    public void opensPoolInfoOrBrowser() {
        ActivityController<Pools> pools = launch();
        // The id AddPool returns is what the stats intent must carry as "poolid".
        long id = PoolManager.AddPool("Stats", "http://127.0.0.1:1/stats");
        // A URL with "format=html" is expected to open the in-app Browser rather than the stats
        // screen.
        PoolManager.AddPool("Web", "http://127.0.0.1:1/page?format=html");
        pools.pause().stop().restart().start().resume();
        tapRow(pools.get().getListView(), 0);
        Intent info = shadowOf(pools.get()).getNextStartedActivity();
        assertEquals(PoolInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("Stats", info.getStringExtra("pool"));
        assertEquals("http://127.0.0.1:1/stats", info.getStringExtra("url"));
        assertEquals(id, info.getIntExtra("poolid", 0));

        tapRow(pools.get().getListView(), 1);
        Browser browser = follow(pools.get(), Browser.class).get();
        assertEquals("Web", browser.getTitle());
        // The WebView shadow records the last loaded URL, which shows that Browser passed on the
        // "url" extra.
        assertEquals("http://127.0.0.1:1/page?format=html",
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void tickerScrollsRatesBothWays() throws Exception {
        serveRates();
        ActivityController<Pools> controller = launch();
        Pools pools = controller.get();
        // The two ticker views show different rates at once: first LTC on top with NMC below, then
        // DOGE with FTC. The top view walks the four rates forward and the bottom view walks them
        // backward.
        waitForText(pools.txtTicker, "LTC/BTC:0.02(B)");
        assertEquals("NMC/BTC:0.004(E)", text(pools.txtTickerBottom));
        waitForText(pools.txtTicker, "DOGE/BTC:0.0001(C)");
        assertEquals("FTC/BTC:0.0003(D)", text(pools.txtTickerBottom));
        // The BTC entry never reaches the ticker's list.
        assertFalse(pools.coinList.toString().contains("BTC/BTC"));
        // A successful ticker fetch saves "lastupdate", the key Common.requiresTickerUpdate reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pools).contains("lastupdate"));

        // Left for another screen, the ticker stands still, and it scrolls again on return.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = text(pools.txtTicker);
        // Waiting 3.5 seconds is expected to cover at least one ticker step, so unchanged text
        // shows the scrolling stopped while the screen was paused.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text(pools.txtTicker));
        controller.restart().start().resume();
        waitForText(pools.txtTicker, "LTC/BTC:0.02(B)");
    }

    @Test
    public void exchangeMenuListsRates() throws Exception {
        serveRates();
        Pools pools = launch().get();
        pickMenuItem(pools, R.id.action_exchange);
        ExchangeRates exchange = follow(pools, ExchangeRates.class).get();
        // Four rows, because BTC is dropped from the five coins served.
        assertTrue(idleUntil(() -> exchange.lvRates.getCount() == 4));
        assertEquals("LTC/BTC:0.02(B)", exchange.lvRates.getItemAtPosition(0));
        assertEquals("NMC/BTC:0.004(E)", exchange.lvRates.getItemAtPosition(3));
    }

    @Test
    public void unreachableRatesServerKeepsLoadingAndFailsExchange() throws Exception {
        Pools pools = launch().get();
        // Without serveRates nothing answers on port 80, so both ticker views stay at the loading
        // text.
        waitForText(pools.txtTicker, "loading rates...");
        assertEquals("loading rates...", text(pools.txtTickerBottom));
        // Tapping the bottom ticker opens the exchange rates screen, whose own fetch also fails,
        // so it shows the processing error.
        pools.txtTickerBottom.performClick();
        ExchangeRates exchange = follow(pools, ExchangeRates.class).get();
        waitForText(exchange.txtRates, exchange.getString(R.string.errorProcessing));
    }

    @Test
    public void turningTickerOffInPreferencesEmptiesIt() throws Exception {
        serveRates();
        ActivityController<Pools> pools = launch();
        waitForText(pools.get().txtTicker, "/BTC:");
        pickMenuItem(pools.get(), R.id.action_preferences);
        ActivityController<Preferences> preferences = follow(pools.get(), Preferences.class);
        ListView settings = preferences.get().getListView();
        // The first preference row is expected to be the ticker switch, so tapping it turns
        // pref_exchangeticker off.
        tapRow(settings, 0);
        assertFalse(Common.getPreferenceBoolean("pref_exchangeticker", true, pools.get()));
        preferences.pause().stop().destroy();
        // Returning from preferences with a result lets Pools reread the setting; after one ticker
        // step both views are expected to be empty.
        shadowOf(pools.get()).receiveResult(preferences.getIntent(), Activity.RESULT_CANCELED, null);
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(pools.get().txtTicker));
        assertEquals("", text(pools.get().txtTickerBottom));
    }

    @Test
    public void helpOpensTheHelpPageFromBothScreens() {
        // Both screens are expected to open this same help page through an ACTION_VIEW intent.
        String help = "http://appmaker.example/index.php/products/coin-pool-monitor-help";
        PoolInfo info = openPool("p", "http://127.0.0.1:1/stats", PoolInfo.class);
        pickMenuItem(info, R.id.action_help);
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(help, view.getDataString());

        Pools pools = launch().get();
        pickMenuItem(pools, R.id.action_help);
        assertEquals(help, shadowOf(pools).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsLoadInFreeBuild() {
        PoolInfo info = openPool("p", "http://127.0.0.1:1/stats", PoolInfo.class);
        // Flavour.IsPro is false, so both screens load their ads; each ad view is read here as
        // text and expected to say "Ad".
        assertEquals("Ad", text(info.adView));
        assertEquals("Ad", text(launch().get().adView));
    }
}
