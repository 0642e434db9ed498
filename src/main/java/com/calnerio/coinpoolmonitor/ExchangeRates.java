/*
 * Fetches exchange rates in the background and lists them, one line per coin priced in BTC.
 * onCreate starts a RequestTask on the rates URL. doInBackground downloads and parses a JSON array
 * off the main thread. onPostExecute, back on the main thread, then either shows the error text or
 * fills the list through an ArrayAdapter.
 */
package com.calnerio.coinpoolmonitor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRates extends SherlockActivity {

    ListView lvRates;
    TextView txtRates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchangerates);

        lvRates = (ListView)findViewById(R.id.lvRates);
        txtRates = (TextView)findViewById(R.id.txtRates);
        // The task runs once for each creation of the activity; nothing retries it.
        new RequestTask().execute("http://www.coinchoose.com/api.php");
    }

    // Returns the rates as the ticker names them, or null when the fetch or the parse fails.
    class RequestTask extends AsyncTask<String, String, List<String>> {

        @Override
        protected List<String> doInBackground(String... uri) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                // The body is parsed whatever the HTTP status was; anything that is not a JSON
                // array makes the JSONArray constructor throw, which ends in the catch below.
                String json = EntityUtils.toString(client.execute(new HttpGet(uri[0])).getEntity());
                JSONArray coins = new JSONArray(json);
                List<String> rates = new ArrayList<String>();
                for (int i = 0; i < coins.length(); i++) {
                    JSONObject curr = coins.getJSONObject(i);
                    String symbol = curr.getString("symbol");
                    // The BTC entry is skipped so that no BTC/BTC line appears.
                    // {"symbol":"LTC","price":"0.02","exchange":"B"}, for example, becomes
                    // "LTC/BTC:0.02(B)".
                    if (!symbol.equals("BTC"))
                        rates.add(symbol + "/BTC:" + curr.getString("price") + "(" + curr.getString("exchange") + ")");
                }
                return rates;
            } catch (Exception ex) {
                Common.logError("ExchangeRates", ex);
                return null;
            } finally {
                // Runs on success and on failure alike, releasing the client's connections either
                // way.
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(List<String> rates) {
            if (rates == null) {
                txtRates.setText(getString(R.string.errorProcessing));
                return;
            }
            // Clears any earlier status text so that only the list shows.
            txtRates.setText("");
            lvRates.setAdapter(new ArrayAdapter<String>(ExchangeRates.this, android.R.layout.simple_list_item_1, rates));
        }
    }
}
