/*
 * Main screen that lists the stored pools and shows two scrolling exchange-rate lines above an ad
 * banner. onStart reloads the list from PoolManager and calls LoadTicker, which starts a
 * background RequestTask. Its downloaded JSON goes to parseCoinChooseJSON, which fills coinList
 * and calls startTimer. Every 3 seconds the timer posts to mHandler, which moves lowCoin forward
 * and highCoin backward through coinList and shows one entry on each line. The timer is shared
 * state: it is cancelled in onStop, when the ticker cannot load, and before each restart. Tapping
 * a row opens a browser or a detail screen, and the context menu deletes a pool.
 */
package com.calnerio.coinpoolmonitor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pools extends SherlockListActivity implements View.OnClickListener {

    AdView adView;

    ArrayList<HashMap<String, Object>> hashListPools;
    Context ctx;

    TextView txtTicker;
    TextView txtTickerBottom;
    List<String> coinList;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so startTimer creates a new one each time
     * instead of reusing this one.
     */
    Timer timer = new Timer();
    /**
     * lowCoin and highCoin are the coinList indexes shown on the top and bottom lines; parsing
     * resets both to -1 before each restart.
     */
    int lowCoin = 0;
    int highCoin = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The theme has to be set before super.onCreate and setContentView so the views are
        // inflated with it; here that applies only below Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setTheme(R.style.Theme_Sherlock);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pools);
        ctx = this;

        txtTicker = (TextView)findViewById(R.id.txtTickerTop);
        txtTickerBottom = (TextView)findViewById(R.id.txtTickerBottom);
        adView = (AdView)findViewById(R.id.adView);
        //select ticker rates
        txtTicker.setOnClickListener(this);
        txtTickerBottom.setOnClickListener(this);

        registerForContextMenu(getListView());

        //placeholder text until rates are loaded
        coinList = new ArrayList<String>();
        // If a download or parse fails, coinList is left unchanged but the timer still starts, so
        // the lines then scroll this placeholder.
        coinList.add("loading rates...");




        Common.StartUp(this);

        // The ad-blocking message can appear only in the non-pro flavour, and only when
        // Common.blocksAdMob returns true.
        if (!Flavour.IsPro)
        {
            if (Common.blocksAdMob())
            {
                Common.showMessage("Ads Blocked","The development of this application is ad supported. Consider not blocking ads.",this);
            }
        }

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getSupportMenuInflater().inflate(R.menu.poolsmenu, menu);
        return true;
    }


    @Override
    public void onStart() {
        // The list is rebuilt on every start, so pools added, edited or removed in other screens
        // show up on return.
        LoadPools();
        super.onStart();

        if (Flavour.IsPro)
        {
            adView.setVisibility(View.GONE);
        }
        else
        {
            showAd();
        }

        // Passing true downloads rates on every start, whatever Common.requiresTickerUpdate would
        // report.
        LoadTicker(true);

    }

    private void showAd()
    {
        AdRequest.Builder adBuild = new AdRequest.Builder();
        // A location is added to the ad request only when Common.getLocation returns one.
        Location loc = Common.getLocation(ctx);
        if (loc != null)
        {
            adBuild.setLocation(loc);

        }

        AdRequest adRequest = adBuild.build();
        adView.loadAd(adRequest);

    }



    @Override
    protected void onStop() {
        super.onStop();
        // onStart loads the ticker again, which starts a new timer.
        timer.cancel();
    }

    /**
     * Rates load only when the device is connected and the "pref_exchangeticker" preference is on
     * (true by default); forceUpdate skips the age check.
     */
    private void LoadTicker(boolean forceUpdate)
    {
        //if connected
        if(Common.isConnected(this) && Common.getPreferenceBoolean("pref_exchangeticker",true,this)){
            //If connected, then check previous update
            if (Common.requiresTickerUpdate(this) || forceUpdate) {

                Common.logDebug("LoadTicker: refreshing ticker");

                txtTicker.setText("");
                txtTickerBottom.setText("...loading exchange rates...");
                // The download runs on a worker thread, and its result comes back to the UI thread
                // in RequestTask.onPostExecute.
                new RequestTask().execute("http://www.coinchoose.com/api.php");


            }
            else
            {
                Common.logDebug("Not refresing ticker");

            }
        }
        else
        {
            Common.logDebug("no connection no ticker");
            // Stops the scrolling, which would otherwise write the rates back into the lines.
            timer.cancel();
            txtTicker.setText("");
            txtTickerBottom.setText("");
        }
    }

    private void LoadPools(){
        hashListPools = PoolManager.getPools(this);
        // SimpleAdapter shows only the "pool" value in txtPoolItem, and row positions match
        // indexes in hashListPools, which selectPool and the context menu depend on.
        SimpleAdapter adapterForList = new SimpleAdapter(this, hashListPools,R.layout.pool_item,new String[] {"pool"},new int[] {R.id.txtPoolItem});
        setListAdapter(adapterForList);
    }


    private void selectPool(int Position, long id)
    {

        HashMap<String, Object> hm= hashListPools.get(Position);
        //pool item
        String name = hm.get("pool").toString();
        String url = hm.get("url").toString();
        // The id is stored in the map as an Integer, so it is converted to a string and parsed
        // back to an int.
        int poolid = Integer.parseInt(hm.get("id").toString());

        //NetCodePool and html pages load the url in the browser.
        if (url.toLowerCase().contains("netcodepool.org") || url.toLowerCase().contains("format=html"))
        {
            Intent i = new Intent();

            i.setClass(this, Browser.class);

            i.putExtra("url", url);
            i.putExtra("pool", name);
            startActivity(i);

        }
        else  {
            Intent i = new Intent();

            i.setClass(this, PoolInfo.class);
            i.putExtra("pool", name);
            i.putExtra("url", url);
            i.putExtra("poolid", poolid);
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Common.logDebug("Selected item: " + item.getItemId());
        if(item.getItemId() == R.id.action_add_pool)
        {
            Intent i = new Intent();
            i.setClass(this, PoolConfig.class);
            i.putExtra("poolid", 0);
            startActivity(i);
        }
        if(item.getItemId() == R.id.action_refresh)
        {
            LoadTicker(true);
        }
        if(item.getItemId() == R.id.action_exchange)
        {
            openExchangeRates();
        }
        if(item.getItemId() == R.id.action_preferences)
        {
            Intent i = new Intent();
            i.setClass(this, Preferences.class);
            // Request code 1 is the value onActivityResult checks to know the user is returning
            // from Preferences.
            startActivityForResult(i, 1);
        }
        if(item.getItemId() == R.id.action_help)
        {
            Common.browseUrl("http://appmaker.example/index.php/products/coin-pool-monitor-help", this);
        }

        return super.onOptionsItemSelected(item);
    }



    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Common.logInfo("Activity Result...");
        //if were back from preferences then force an update on ticker.
        if (requestCode == 1)
        {
            Common.logInfo("Activity Result...forcing ticker!");
            LoadTicker(true);
        }
    }

    @Override
    public void onClick(View v) {


        if (v.equals(txtTicker) || v.equals(txtTickerBottom))
        {
            openExchangeRates();
        }

    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.poolitemmenu, menu);
    }

    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_removeitem:

                // SimpleAdapter reports an item's position as its id, so info.id is also the index
                // into hashListPools.
                HashMap<String, Object> hm= hashListPools.get((int)info.id);
                int poolId = Integer.parseInt(hm.get("id").toString());

                PoolManager.DeletePool(poolId);
                // The list is reloaded so the deleted row disappears and positions match the table
                // again.
                LoadPools();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void openExchangeRates()
    {
        Intent i = new Intent();
        i.setClass(this, ExchangeRates.class);
        startActivity(i);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int Position, long id) {
        selectPool(Position, id);
    }


    //*** TICKER STUFF ***
    public Handler mHandler = new Handler()
    {
        // Runs on the UI thread, so it may change the TextViews. Example with 3 coins after a
        // reset to -1: the first tick shows 0 on top and 2 at the bottom, then 1 and 1, then 2 and
        // 0, and then both wrap back to 0 and 2.
        public void handleMessage(Message msg)
        {
            //this should be done each tick
            int len = coinList.size();
            // Parsing returns early on an empty array, so coinList is empty only when every entry
            // was skipped as BTC.
            if (len != 0)
            {
                lowCoin = lowCoin + 1; //increments till length/count of coins is reached
                highCoin = highCoin - 1; // decrements from count - 1 till 0 is reached

                //resets highCoin to the last index once it has passed the first
                if (highCoin < 0)
                {
                    highCoin = len - 1;
                }
                //resets lowCoin to the first index once it has passed the last
                if (lowCoin >= len)
                {
                    lowCoin = 0;
                }

                try
                {
                    txtTicker.setText(coinList.get(lowCoin));
                    txtTickerBottom.setText(coinList.get(highCoin));
                }
                catch (Exception ex)
                {

                }

            }
        }
    };

    class RequestTask extends AsyncTask<String, String, String> {

        private  int coinType = 0;


        @Override
        protected void onPreExecute(){



        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;

            try {
                String url = uri[0];
                if (url.contains("ozco.in"))
                {
                    coinType = 1;
                }
                response = httpclient.execute(new HttpGet(url));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Throwing sends the non-200 case to the IOException handler, so
                    // responseString stays null.
                    throw new IOException(statusLine.getReasonPhrase());

                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }
            // Each request creates its own client, so its connection manager is shut down here
            // whether or not the request succeeded.
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result makes the JSONArray constructor throw, and parseCoinChooseJSON catches
            // that, logs it and starts scrolling whatever coinList already holds.
            parseCoinChooseJSON(result);

        }
    }

    /**
     * Expects a JSON array of objects that each have "symbol", "price" and "exchange" strings; a
     * missing key throws JSONException and ends the loop early.
     */
    private void parseCoinChooseJSON(String json) {
        String ticker = "";
        String ticker2 = "";

        try {
            //get the json array of objects
            JSONArray coins = new JSONArray(json);
            // On an empty array the method returns before the timer starts, so the lines keep the
            // loading text that LoadTicker set.
            if (coins.length() == 0)
                return;

            // The list is replaced only after the array parses, so a failed download keeps the
            // previous rates or the placeholder.
            coinList = new ArrayList<String>();

            //loop through each object in the api
            for(int i = 0; i < coins.length(); i++) {
                //create an object out of the current iteration
                JSONObject curr = coins.getJSONObject(i);

                //get each attribute for this object and store to a variable
                String symbol = curr.getString("symbol");


                //don't need BTC
                if (symbol.equals("BTC"))
                    continue;
                // For example, symbol "LTC", price "0.02" and exchange "X" give "LTC/BTC:0.02(X)".
                String price = symbol + "/" + "BTC" + ":" + curr.getString("price") + "(" + curr.getString("exchange") + ")";

                coinList.add(price);
                ticker += price + " -- ";
                ticker2 = price + " -- " + ticker2;
            }

            Calendar cal = Calendar.getInstance();

            Common.logDebug("saving last update.");
            // The update time is saved only when the loop finishes without an exception.
            Common.saveSettingLong("lastupdate", cal.getTimeInMillis(), ctx);


        } catch (JSONException e) {
            Common.logError("parseCoinChoose JSON Error", e);
        } catch (Exception ex)
        {
            Common.logError("parseCoinChoose", ex);
        }
        //start scrolling:
        lowCoin = -1;
        highCoin = -1;
        startTimer();

    }

    protected void startTimer()
    {
        try
        {
            // Cancelling the old timer first makes sure only one timer ever posts ticks.
            timer.cancel();
        } catch (Exception ex)
        {
            //oh well
        }
        timer = new Timer();
        // No delay and a 3000 ms period: the first rates appear at once and then change every 3
        // seconds.
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                // The task runs on the timer's thread, so it only posts a message; mHandler
                // ignores the message contents and does the view updates on the UI thread.
                mHandler.obtainMessage(1, "test").sendToTarget();
            }
        }, 0, 3000);


    }

}
