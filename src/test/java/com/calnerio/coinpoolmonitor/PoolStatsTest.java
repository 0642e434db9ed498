/*
 * Parameterized Robolectric test that runs showsStats once for each pool kind. Each row gives a
 * host used as the file path on a local server, a body in that pool's JSON shape and text the
 * stats view must come to contain. It also gives the expected first worker row, or null to skip
 * that check. The test writes the body, opens a pool at that URL through Device.openPool and waits
 * for the text. When a worker is given, it joins the first row's name and hash views with a space
 * and compares the result.
 */
package com.calnerio.coinpoolmonitor;

import static com.calnerio.coinpoolmonitor.Device.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import coinchoose.RatesServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each kind of pool that PoolInfo tells apart by its URL: a body of that pool's shape, the text and the first worker row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PoolStatsTest {

    /**
     * name = "{0}" labels each run with its host, so a failure shows which pool kind broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // In the bigvern row, rigB, which is not alive and has no hashrate, comes first in the
        // body, yet rigA with 250 is the expected first row. Rows ending in null, such as
        // mine-litecoin.com, check only the text.
        return Arrays.asList(new Object[][]{
            {"bigvern", "{'total_hashrate':'500','workers':{'rigB':{'alive':'0'},'rigA':{'alive':'1','hashrate':'250'}}}",
                "Total Hash: 500 KH/s", "rigA 250 KH/s"},
            {"ozcoin", "{'user':{'hashrate':'300','current_payout_method':'PPS'},'pot':{},'pool':{},'worker':{'oz':{'current_speed':'300'}}}",
                "Payout Method: PPS", "oz 300"},
            {"mine-litecoin.com", "{'getuserstatus':{'data':{'hashrate':'120','shares':{'valid':'100'}}}}",
                "Valid Shares: 100", null},
            {"btcguild.com", "{'user':{'total_rewards':'5'},'pool':{},'workers':{'1':{'worker_name':'guild','hash_rate':'900'}}}",
                "Total Rewards: 5", "guild 900"},
            {"triplemining.com", "{'hashrate':'700','workers':{'tw':{'shares':'12'}}}",
                "Hashrate: 700", "tw 12 shares"},
            {"litecoinpool.org", "{'user':{'hash_rate':'650'},'pool':{},'workers':{'lw':{'hash_rate':'640'}}}",
                "Total hash rate: 650", "lw 640"},
            {"liteguardian.com", "{'hashrate':'410','total_rejects':'3','workers':{'gw':{'hashrate':'400'}}}",
                "Total Rejects: 3", "gw 400"},
            {"coinotron.com", "{'username':'miner1','workers':{'cw':{'alive':'1','hashrate':'80 MH'}}}",
                "User: miner1", "cw 80 MH"},
            {"d7.lt", "{'user':{'hashrate':'55','workers':[{'username':'dw','hashrate':'50'}]}}",
                "Hash Rate: 55", "dw 50"},
            {"miningpool.co", "{'return':[{'short_code':'LTC','hashrate':'33'}]}",
                "Coin: LTC\nHash Rate: 33", null},
            {"multipool", "{'currency':{'ltc':{'hashrate':'77'}},'workers':{'ltc':{'mw':{'hashrate':'70'}}}}",
                "LTC:\nTotal hash rate: 77", null},
            {"megamultipool.com", "{'balance':{'doge':{'confirmed':'2'}},'hashrates':{'doge':{'mm':{'hashrate':'99'}}}}",
                "DOGE:\nIn trade: \nConfirmed: 2", "mm (DOGE) 99"},
            {"scryptguild", "{'balances':{'earnings':{'ltc':'1'},'adjustments':{},'payouts':{},'conversions':{}},'worker_stats':[{'worker_name':'sg','speed':'44'}]}",
                "LTC:\nEarnings: 1", "sg 44"},
            {"ltcrabbit", "{'getappdata':{'user':{'hashrate':'66'},'worker':[{'name':'rw','hashrate':'60'}]}}",
                "Total hash rate: 66", "rw 60"},
        });
    }

    final String host;
    final String body;
    /**
     * Text that must appear somewhere in the stats view; it may span lines, as "Coin: LTC\nHash
     * Rate: 33" does.
     */
    final String text;
    /**
     * Null skips the worker-row check.
     */
    final String firstWorker;

    public PoolStatsTest(String host, String body, String text, String firstWorker) {
        this.host = host;
        // Single quotes in the body become double quotes, so {'a':'1'} turns into {"a":"1"}; an
        // apostrophe inside a value would be turned into a quote as well.
        this.body = body.replace('\'', '"');
        this.text = text;
        this.firstWorker = firstWorker;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsStats() throws Exception {
        // The file is named after the host, so the request path carries the host string the screen
        // tells pools apart by.
        Files.writeString(new File(folder.getRoot(), host).toPath(), body);
        // Port 0 picks a free port for each run.
        HttpServer server = RatesServer.start(folder.getRoot(), 0);
        try {
            PoolInfo info = openPool("p", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + host, PoolInfo.class);
            waitForText(info.txtInfo, text);
            if (firstWorker != null) {
                ListView workers = info.lvWorkers;
                // The list may fill after the text appears, so the test waits for a first row; if
                // none appears within ten seconds, the row lookup below gets null and the test
                // fails.
                idleUntil(() -> workers.getChildCount() > 0);
                TextView name = workers.getChildAt(0).findViewById(R.id.txtWorkerItem);
                TextView hash = workers.getChildAt(0).findViewById(R.id.txtHashItem);
                // The hash view includes whatever unit the screen adds, e.g. "250 KH/s" for
                // bigvern but "12 shares" for triplemining.com.
                assertEquals(firstWorker, text(name) + " " + text(hash));
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
