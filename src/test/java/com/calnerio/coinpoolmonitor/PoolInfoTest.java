/*
 * Robolectric tests of the pool statistics screen against a local HTTP server that serves files
 * from a temporary folder. Each test writes a JSON body to a path, opens a pool pointing at that
 * path through Device.openPool and waits for the text the screen shows. The tests cover refresh
 * and its fifteen-minute save of the update time, editing the pool from the settings menu and the
 * up button. They also cover the messages for HTTP errors, unreachable servers, broken JSON,
 * unexpected shapes and no network.
 */
package com.calnerio.coinpoolmonitor;

import static com.calnerio.coinpoolmonitor.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import coinchoose.RatesServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoolInfoTest {

    /**
     * %<s reuses the previous argument, so one hashrate fills both the total and the single worker
     * "rig"; "100" gives total and rig both 100.
     */
    static final String STATS = "{\"total_hashrate\":\"%s\",\"workers\":{\"rig\":{\"alive\":\"1\",\"hashrate\":\"%<s\"}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real port back from the
        // server's address.
        server = RatesServer.start(folder.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Serves the body at a path of this machine's stats server and returns its URL. */
    String serve(String path, String body) throws IOException {
        // Rewriting the same path changes what the next fetch returns, which the refresh test
        // relies on.
        Files.writeString(new File(folder.getRoot(), path).toPath(), body);
        return url(path);
    }

    @Test
    public void refreshFetchesAgainAndSavesUpdateOncePerFifteenMinutes() throws Exception {
        PoolInfo info = openPool("p", serve("stats", String.format(STATS, "100")), PoolInfo.class);
        waitForText(info.txtInfo, "Total Hash: 100 KH/s");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(info);
        // The key is built the same way Common.requiresPoolUpdate builds it, from the pool's row
        // id.
        String key = "lastupdate_" + PoolManager.getPools(info).get(0).get("id");
        long first = prefs.getLong(key, 0);

        serve("stats", String.format(STATS, "200"));
        pickMenuItem(info, R.id.action_refresh);
        // "refreshing..." shows right after the menu pick, before the fetch finishes.
        assertEquals("refreshing...", text(info.txtInfo));
        waitForText(info.txtInfo, "Total Hash: 200 KH/s");
        // A refresh within fifteen minutes still fetches and shows new data, but the saved update
        // time stays the same.
        assertEquals(first, prefs.getLong(key, 0));

        // Moving the saved time back by fifteen minutes makes the next refresh due, so it saves a
        // new time that is at least the first one.
        prefs.edit().putLong(key, first - 15 * 60 * 1000).commit();
        pickMenuItem(info, R.id.action_refresh);
        waitForText(info.txtInfo, "Total Hash");
        assertTrue(prefs.getLong(key, 0) >= first);
    }

    @Test
    public void settingsEditsThePoolAndFetchesTheNewUrl() throws Exception {
        PoolInfo info = openPool("Old", serve("old", String.format(STATS, "1")), PoolInfo.class);
        waitForText(info.txtInfo, "Total Hash: 1 KH/s");
        pickMenuItem(info, R.id.action_settings);
        ActivityController<PoolConfig> config = follow(info, PoolConfig.class);
        assertEquals("Old", text(config.get().txtPoolName));
        config.get().txtPoolName.setText("New");
        config.get().txtPoolUrl.setText(serve("new", String.format(STATS, "2")));
        config.get().findViewById(R.id.btnSave).performClick();
        assertTrue(config.get().isFinishing());

        // Delivering the config screen's result back to PoolInfo, as happens when the user
        // returns, is expected to make it reread the pool. The screen should then show the new
        // title and fetch the new URL.
        shadowOf(info).receiveResult(config.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("New", info.getTitle());
        waitForText(info.txtInfo, "Total Hash: 2 KH/s");
    }

    @Test
    public void settingsRefusesPoolIdZero() {
        launch();
        // Built with no "poolid" extra, so the screen's pool id is 0. launch() runs first to bring
        // the app up as usual.
        PoolInfo info = Robolectric.buildActivity(PoolInfo.class, new Intent().putExtra("pool", "p")).setup().get();
        pickMenuItem(info, R.id.action_settings);
        assertEquals("Invalid Pool", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The refusal is expected to be an "Invalid Pool" dialog, with no config screen started.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void upButtonFinishes() {
        // Nothing is expected to answer on port 1, so the fetch fails; this test only checks that
        // the home item finishes the screen.
        PoolInfo info = openPool("p", "http://127.0.0.1:1/stats", PoolInfo.class);
        info.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(info.isFinishing());
    }

    @Test
    public void httpErrorShowsError() throws Exception {
        PoolInfo info = openPool("p", url("missing"), PoolInfo.class);
        // A path with no file behind it is expected to get a Not Found reply, whose reason the
        // screen shows after "Error: ".
        waitForText(info.txtInfo, "Error: Not Found");
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        PoolInfo info = openPool("p", "http://127.0.0.1:1/stats", PoolInfo.class);
        waitForText(info.txtInfo, "Error: ");
    }

    @Test
    public void badJsonAddsParseError() throws Exception {
        // The JSON stops mid-value, so parsing fails and the screen adds "*parse error*".
        PoolInfo info = openPool("p", serve("bad", "{\"total_hashrate\":"), PoolInfo.class);
        waitForText(info.txtInfo, "*parse error*");
    }

    @Test
    public void unexpectedShapeShowsErrorProcessing() throws Exception {
        // Valid JSON of the wrong shape, here "workers" as a number, leads to the generic
        // processing error string instead.
        PoolInfo info = openPool("p", serve("shape", "{\"workers\":5}"), PoolInfo.class);
        waitForText(info.txtInfo, info.getString(R.string.errorProcessing));
    }

    @Test
    public void noNetworkSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Common.isConnected returns false and the screen is expected to
        // say so at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        PoolInfo info = openPool("p", serve("stats", String.format(STATS, "1")), PoolInfo.class);
        assertEquals("no internet connection", text(info.txtInfo));
    }
}
