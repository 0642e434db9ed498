/*
 * Shows one mining pool's statistics: the activity takes a pool name, API URL and pool id from its
 * launching Intent, downloads the URL's response on a background task and renders it as a summary
 * in txtInfo plus a worker list in lvWorkers. UpdateStats starts the download on each onStart, on
 * the refresh menu item and after returning from the configuration screen. RequestTask fetches the
 * body, picks a parser by matching substrings of the URL and, back on the UI thread, hands the
 * text to one of the parse methods. Most parsers first set txtInfo, then append lines through
 * AddLine, and many build a list of two-key maps bound to the worker_item layout. The fields
 * _pool, _url and _poolId are shared state that LoadPool replaces from stored pool data after
 * configuration.
 */
package com.calnerio.coinpoolmonitor;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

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
import org.json.JSONTokener;

/**
 * Extends the ActionBarSherlock activity so the action bar, up button and menu inflater are
 * reached through getSupportActionBar and getSupportMenuInflater.
 */
public class PoolInfo extends SherlockActivity {
	/**
	 * Pool display name, used as the activity title; null until set from the Intent or by
	 * LoadPool.
	 */
	private String _pool;
	/**
	 * Address fetched by RequestTask; while it is null, UpdateStats starts no request.
	 */
	private String _url;
	/**
	 * Stored pool id; 0 is what onCreate gets when the Intent has no "poolid" extra, and the
	 * settings item refuses to open configuration for it.
	 */
	private int _poolId;	
	
	ListView lvWorkers;
	TextView txtInfo;
	AdView adView;
	/**
	 * Latest download, kept so the next refresh can cancel it.
	 */
	RequestTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A theme must be set before super.onCreate and setContentView inflate views; below Ice
		// Cream Sandwich the Sherlock theme is applied here, while newer versions keep whatever
		// theme is already in effect.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			setTheme(R.style.Theme_Sherlock);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poolinfo);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The three extras come from whoever started this screen; a missing "pool" keeps the
		// default title, and a missing "url" leaves nothing to fetch.
		_pool = getIntent().getStringExtra("pool");
		_url = getIntent().getStringExtra("url");
		_poolId = getIntent().getIntExtra("poolid", 0);
		
		if(_pool != null)
			setTitle(_pool);		
		
		adView = ((AdView)this.findViewById(R.id.adView));
		txtInfo = (TextView)this.findViewById(R.id.txtInfo);		
		lvWorkers = (ListView)this.findViewById(R.id.lvWorkers);
		
		// Only non-pro builds request an ad; the pro flavour sets the banner to GONE so it takes
		// no layout space.
		if(!Flavour.IsPro){
			getAdMobAd();
		}else{
			adView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();	
		
		// Runs in onStart rather than onCreate, so the stats are fetched again each time the
		// screen becomes visible, for example when returning from another app.
		UpdateStats();
	}	
		
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	/**
	 * Re-reads name and URL for _poolId from PoolManager so changes saved on the configuration
	 * screen take effect. It calls toString on both values, so the returned map needs "pool" and
	 * "url" entries.
	 */
	private void LoadPool(){
		HashMap<String, Object> poolInfo = PoolManager.getPool(this._poolId, this);
		String name = poolInfo.get("pool").toString();
		String url = poolInfo.get("url").toString();
		
		_pool = name;
		_url = url;
		setTitle(_pool);
	}
	
	private void UpdateStats(){
		// Offline, the status text replaces whatever was shown and no request is made; the worker
		// list keeps its last contents.
		if(!Common.isConnected(this)){
			txtInfo.setText("no internet connection");
			return;
		}
    	
    	// A null URL leaves the screen unchanged. A fetch still running is cancelled, so a
    	// result for an earlier URL can't overwrite this one.
    	if(_url != null){
    		if(task != null)
    			task.cancel(true);
    		// A new task each time, since an AsyncTask instance can run only once; its coinType
    		// therefore starts at 0 for each fetch.
    		task = (RequestTask) new RequestTask().execute(_url);
    	}
	}
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.poolinfomenu, menu);
        return true;
    }    

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());
		// The home (up) case returns true at once; the other handled cases break out and still
		// pass the item on to the superclass.
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;	
		case R.id.action_refresh:			
			// This placeholder stays until the result arrives; a parser that calls setText
			// replaces it, while one that fails before that leaves it with the error line appended
			// below.
			txtInfo.setText("refreshing...");
			UpdateStats();
			break;
		case R.id.action_settings:				
			// 0 is the default id when the Intent lacked "poolid", so there is no stored pool to
			// edit.
			if(_poolId == 0){
				Common.showMessage("Invalid Pool", "Invalid pool ID,  cannot configure", this);
				break;
			}
			Intent i = new Intent();
		    i.setClass(this, PoolConfig.class);
		    i.putExtra("poolid", _poolId);
		    // Request code 0 is not checked later; onActivityResult reloads on any return.
		    startActivityForResult(i, 0);	    
			break;
		case R.id.action_help:
			Common.browseUrl("http://appmaker.example/index.php/products/coin-pool-monitor-help", this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Reloads and refetches whatever requestCode or resultCode say, so even leaving the
		// configuration screen without saving triggers a new download.
		LoadPool();
		UpdateStats();
	}
	
	/**
	 * Default parser, used when no URL substring matched. It expects "total_hashrate", round and
	 * reward fields at the top level and a "workers" object keyed by worker name, each holding
	 * "alive" and "hashrate".
	 */
	private void parseBigVernPoolJSON(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			// optString yields an empty string for a missing key, so an absent total shows as
			// "Total Hash:  KH/s" rather than failing.
			String tHash = obj.optString("total_hashrate") + " KH/s";
			txtInfo.setText("Total Hash: " + tHash);
			
			this.AddLine("");
			this.AddLine("Round shares: " + obj.optString("round_shares"));
			this.AddLine("Round (est): " + obj.optString("round_estimate"));
			
			this.AddLine("");
			this.AddLine("Rewards: " + obj.optString("confirmed_rewards"));
			this.AddLine("Payout history: " + obj.optString("payout_history"));
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			Iterator<String> keys = workers.keys();
			List<String> sortKey = new ArrayList<String>();
		    while (keys.hasNext())
		        sortKey.add(keys.next());
		    
		    // Natural String order, which is case-sensitive: "Rig2" sorts before "rig1" because
		    // uppercase letters come first.
		    Collections.sort(sortKey);		      
		    ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
		    
		    int oCount = 0;
		    int maxHash = 0;
		    for (int i = 0; i < sortKey.size(); i++) {
		    	String key = sortKey.get(i);
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				
				JSONObject worker = workers.getJSONObject(key);
				
				entitiesHashMap.put("worker", key);
				
				//-is worker alive
				if (worker.getString("alive").equals("0"))
				{
					// A worker whose "alive" field equals "0" shows as offline instead of a rate;
					// any other value, such as "1", shows its hashrate.
					entitiesHashMap.put("hash", "offline");
					oCount++;
				}
				else
				{
					String hash = worker.getString("hashrate");						
					try
					{
						// The integer parse only feeds maxHash; a fractional rate such as "12.5"
						// fails here but is still displayed, since the exception is swallowed.
						int hashRate = Integer.parseInt(hash);
						maxHash = Math.max(hashRate, maxHash);						
					}
					catch (Exception ex)
					{
						// Do nothing
					}
					// Unit added to the raw text, e.g. "1200" becomes "1200 KH/s".
					hash += " KH/s";
					entitiesHashMap.put("hash", hash);
				}
				
				hashList.add(entitiesHashMap);
		    }
			
			// Each row map's "worker" and "hash" values fill txtWorkerItem and txtHashItem of
			// worker_item, in hashList order.
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			// When Common.requiresPoolUpdate allows it, the current time in milliseconds is saved
			// under "lastupdate_" plus the id, e.g. "lastupdate_3" for pool 3; the log wording
			// speaks of 15 minutes, an interval that helper decides.
			if(Common.requiresPoolUpdate(_poolId, this)){				
				Common.logDebug("Post pool info to scringo...");
		    	Common.saveSettingLong("lastupdate_" + this._poolId, Calendar.getInstance().getTimeInMillis(), this);
			}else
				Common.logDebug("Not posting pool info to scringo - <15min since last post");
			
		} catch (JSONException e) {			
			    	
	    	// Responses wrapped in "getuserstatus" that fail here are rendered by
	    	// parseMineLiteCoinJSON; the parse-error line is appended after that output either
	    	// way.
	    	if (json.toLowerCase().contains("getuserstatus"))
	    		parseMineLiteCoinJSON(json);
	    	
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			// Any other failure, such as a ClassCastException when "workers" is not an object,
			// replaces the whole summary with the errorProcessing string.
			txtInfo.setText(getString(R.string.errorProcessing));
		}		
	}
	
	/**
	 * Same worker handling as the default parser, but only a username heads the summary and rates
	 * are shown without a unit suffix.
	 */
	private void parseCoinotronJSON(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			txtInfo.setText("User: " + obj.optString("username"));
			
			this.AddLine("");
			this.AddLine("This pool seems to provide limited information.");
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			Iterator<String> keys = workers.keys();
			List<String> sortKey = new ArrayList<String>();
		    while (keys.hasNext())
		        sortKey.add(keys.next());
		    
		    Collections.sort(sortKey);		      
		    ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
		    int oCount = 0;
		    int maxHash = 0;
		    for (int i = 0; i < sortKey.size(); i++) {
		    	String key = sortKey.get(i);
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				
				JSONObject worker = workers.getJSONObject(key);
				
				entitiesHashMap.put("worker", key);
				
				//-is worker alive
				if (worker.getString("alive").equals("0"))
				{
					entitiesHashMap.put("hash", "offline");
					oCount++;
				}
				else
				{
					String hash = worker.getString("hashrate");						
					try
					{
						int hashRate = Integer.parseInt(hash);
						maxHash = Math.max(hashRate, maxHash);						
					}
					catch (Exception ex)
					{
						// Do nothing
					}
					
					// Shown as received, e.g. "1200" stays "1200".
					entitiesHashMap.put("hash", hash);
				}		
				
				hashList.add(entitiesHashMap);
		    }
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
			
		} catch (JSONException e) {	
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}		
	}
	
	/**
	 * Reads getuserstatus.data; "hashrate" and "shares" are required, while the share rate and
	 * share counts are optional. No worker list is built, so lvWorkers keeps its previous adapter.
	 */
	private void parseMineLiteCoinJSON(String json)
	{
		try{		
			//obj	=> getuserstatus	=> data
			JSONObject data = (new JSONObject(json)).optJSONObject("getuserstatus").getJSONObject("data");
			
			//-data: hr, sharerate, shares
			JSONObject shares = data.getJSONObject("shares");
			
			String tHash = data.getString("hashrate");
			txtInfo.setText("Hash Rate: " + tHash);
			
			this.AddLine("");
			this.AddLine("Share Rate: " + data.optString("sharerate"));
			
			this.AddLine("");
			this.AddLine("Valid Shares: " + shares.optString("valid"));
			this.AddLine("Invalid Shares: " + shares.optString("invalid"));
			
			this.AddLine("");
			this.AddLine("Note: this API does not seem to provide worker details");
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}
	}
	
	/**
	 * Expects a "return" array with one object per coin; each entry needs "short_code" and
	 * "hashrate" and adds a five-line block followed by two blank lines.
	 */
	private void parseMiningpoolcoJSON(String json)
	{
		try{	
			//obj	=> return
			JSONArray coins = (new JSONObject(json)).getJSONArray("return");
			// Cleared first so the per-coin blocks start on an empty view; because AddLine
			// prefixes a newline, the text opens with a blank line.
			txtInfo.setText("");
			int i;
			int count = 0;
			for(i = 0; i < coins.length(); i++){
				JSONObject data = coins.getJSONObject(i);				
				
				String code = data.getString("short_code");				
				String tHash = data.getString("hashrate");
				
					this.AddLine("Coin: " + code);
					this.AddLine("Hash Rate: " + tHash);
					
					this.AddLine("Balance: " + data.optString("balance"));
					this.AddLine("Raw Estimated: " + data.optString("estimate_raw"));
					this.AddLine("Workers: " + data.optString("worker_count"));
					
					this.AddLine("");
					this.AddLine("");
					count++;
			}
			
			this.AddLine("");
			// count rises once per array entry, so this message appears only when the array is
			// empty.
			if(count == 0){
				this.AddLine("No positive coin hash rates found.");
			}
			
			this.AddLine("Notes: ");
			this.AddLine("* this API does not seem to provide worker details");			
			
			this.AddLine("");
			this.AddLine("");
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}
	}
	
	/**
	 * Needs "pot" and "pool" objects even though only "user" and "worker" are shown; a missing one
	 * throws JSONException before anything is displayed.
	 */
	private void parseOzcoinJSON(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			//obj	=> user, pot, pool
			JSONObject user = obj.optJSONObject("user");
			JSONObject pot = obj.getJSONObject("pot");
			JSONObject pool = obj.getJSONObject("pool");
			
			//-user: hashrate, estimated_payout, current_payout_method, completed_payout, pending_payout
			String tHash = user.getString("hashrate");
			txtInfo.setText("Hashrate: " + tHash);
			
			this.AddLine("");
			this.AddLine("Payout Method: " + user.optString("current_payout_method"));
			this.AddLine("Completed payouts: " + user.optString("completed_payout"));
			this.AddLine("Round Credit est: " + user.optString("estimated_payout"));
			this.AddLine("Confirmed Credit: " + user.optString("pending_payout"));
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("worker")).nextValue();
			
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;
		    int maxHash = 0;
			// Workers are listed in the order keys() yields, without sorting, and each rate comes
			// from "current_speed".
			Iterator<String> keys = workers.keys();			
		    while (keys.hasNext()) {
		    	oCount++;		    	
		        String key = keys.next();		        
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				JSONObject worker = workers.getJSONObject(key);
				entitiesHashMap.put("worker", key);
				
				String hash = worker.getString("current_speed");
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);						
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
		    }
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			if(Common.requiresPoolUpdate(_poolId, this)){				
				Common.logDebug("Posting pool info to scringo...");
				Common.saveSettingLong("lastupdate_" + this._poolId, Calendar.getInstance().getTimeInMillis(), this);
				
			}else{
				Common.logDebug("Not posting pool info to scringo - <15min since last post");
			}
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}		
	}
	
	/**
	 * Summary from top-level fields; each worker row shows a share count rather than a rate.
	 */
	private void parseTripleMiningJSON(String json) {
		try{		
			JSONObject obj = new JSONObject(json);			
			
			String tHash = obj.getString("hashrate");
			txtInfo.setText("Hashrate: " + tHash);
			
			this.AddLine("");
			this.AddLine("Total Shares: " + obj.optString("total_shares"));
			
			this.AddLine("");
			this.AddLine("Estimated payout: " + obj.optString("estimated_payout"));
			this.AddLine("Confirmed reward: " + obj.optString("confirmed_reward"));
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;		    
			Iterator<String> keys = workers.keys();			
		    while (keys.hasNext()) {
		    	oCount++;		    	
		        String key = keys.next();		        
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				JSONObject worker = workers.getJSONObject(key);
				entitiesHashMap.put("worker", key);
				
				String hash = worker.getString("shares");
				int shares = 0;
				try
				{
					// A non-integer count falls back to 0, e.g. "abc" shows as "0 shares" while
					// "42" shows as "42 shares".
					shares = Integer.parseInt(hash);			
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				hash = shares + " shares";
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
		    }
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			// Same timestamp save as the other parsers, without the posting log line.
			if(Common.requiresPoolUpdate(_poolId, this)){				
				Common.saveSettingLong("lastupdate_" + this._poolId, Calendar.getInstance().getTimeInMillis(), this);
			}
			else{
				Common.logDebug("Not posting pool info to scringo - <15min since last post");
			}
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}	
	}
	
	/**
	 * The headline is total rewards; worker rows take their label from each worker's "worker_name"
	 * rather than from the map key.
	 */
	private void parseBtGuildJSON(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			//obj	=> user, pool
			JSONObject user = obj.optJSONObject("user");
			JSONObject pool = obj.getJSONObject("pool");
			
			//-user: total_rewards, paid_rewards, unpaid_rewards, past_24h_rewards
			
			txtInfo.setText("Total Rewards: " + user.optString("total_rewards"));
			
			this.AddLine("Paid Rewards: " + user.optString("paid_rewards"));
			this.AddLine("Unpaid Rewards: " + user.optString("unpaid_rewards"));
			this.AddLine("Past 24h Rewards: " + user.optString("past_24h_rewards"));
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;
		    int maxHash = 0;
			Iterator<String> keys = workers.keys();			
		    while (keys.hasNext()) {
		    	oCount++;		    	
		        String key = keys.next();		        
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				JSONObject worker = workers.getJSONObject(key);
				// The label comes from inside the worker object, so two keys with the same
				// "worker_name" produce two rows with equal labels.
				entitiesHashMap.put("worker", worker.getString("worker_name"));				
				
				String hash = worker.getString("hash_rate");
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);						
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				
				hashList.add(entitiesHashMap);
		    }
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
			if(Common.requiresPoolUpdate(_poolId, this)){				
				Common.logDebug("Posting pool info to scringo...");
				Common.saveSettingLong("lastupdate_" + this._poolId, Calendar.getInstance().getTimeInMillis(), this);
			}else{
				Common.logDebug("Not posting pool info to scringo - <15min since last post");
			}
			
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}
	}
	
	/**
	 * Workers come from an array inside "user", each entry needing "username" and "hashrate".
	 */
	private void parseD7poolJSON(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			//obj	=> user
			JSONObject user = obj.optJSONObject("user");
			
			//-user: hashrate, sharerate, balance, blocksfound, roundshares, roundestimate, total_earned, workers[]
			String tHash = user.optString("hashrate");
			txtInfo.setText("Hash Rate: " + tHash);
			
			this.AddLine("Total Earned: " + user.optString("total_earned"));			
			this.AddLine("Balance: " + user.optString("balance"));
			
			this.AddLine("");
			this.AddLine("Round Shares: " + user.optString("roundshares"));
			this.AddLine("Round Estimate: " + user.optString("roundestimate"));
			this.AddLine("Blocks found: " + user.optString("blocksfound"));
			
			this.AddLine("");
			// Unlike the optional summary fields, "workers" is required; getJSONArray throws
			// JSONException if it is missing or not an array.
			JSONArray workers = user.getJSONArray("workers");
			
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;
			int maxHash = 0;
			for(int i = 0; i < workers.length(); i++){
				oCount++;
				HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();				
				JSONObject worker = workers.getJSONObject(i);
				entitiesHashMap.put("worker", worker.getString("username"));
				
				String hash = worker.getString("hashrate");
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);						
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
			}
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}
	}
	
	/**
	 * Same structure as parseBtGuildJSON, but the headline is the user's "hash_rate" and rows are
	 * labelled by map key.
	 */
	private void parseLiteCoinPoolOrg(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			//obj	=> user, pool
			JSONObject user = obj.optJSONObject("user");
			JSONObject pool = obj.getJSONObject("pool");
			
			txtInfo.setText("Total hash rate: " + user.optString("hash_rate"));			
			
			this.AddLine("");
			
			this.AddLine("Total Rewards: " + user.optString("total_rewards"));
			this.AddLine("Paid Rewards: " + user.optString("paid_rewards"));
			this.AddLine("Unpaid Rewards: " + user.optString("unpaid_rewards"));
			this.AddLine("Past 24h Rewards: " + user.optString("past_24h_rewards"));
			
			this.AddLine("");
			
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;
		    int maxHash = 0;
		    
			Iterator<String> keys = workers.keys();			
		    while (keys.hasNext()) {
		    	oCount++;		    	
		        String key = keys.next();		        
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				JSONObject worker = workers.getJSONObject(key);
				entitiesHashMap.put("worker", key);
				
				String hash = worker.getString("hash_rate");
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);						
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
		    }
		    
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
			if(Common.requiresPoolUpdate(_poolId, this)){				
				Common.logDebug("Posting pool info to scringo...");
				Common.saveSettingLong("lastupdate_" + this._poolId, Calendar.getInstance().getTimeInMillis(), this);
			}else{
				Common.logDebug("Not posting pool info to scringo - <15min since last post");
			}		
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}		
	}
	
	/**
	 * Flat object whose summary fields are all optional; workers are sorted by name like the
	 * default parser but shown without a unit.
	 */
	private void parseLiteGuardian(String json){
		try{		
			JSONObject obj = new JSONObject(json);
			
			String hr = obj.optString("hashrate");
			txtInfo.setText("Total hash rate: " + hr);
			
			this.AddLine("");
			this.AddLine("Total Shares: " + obj.optString("total_shares"));
			this.AddLine("Total Rejects: " + obj.optString("total_rejects"));
			
			this.AddLine("");
			this.AddLine("Total Paid: " + obj.optString("total_paid"));
			this.AddLine("Payout Threshold: " + obj.optString("payout_threshold"));
			this.AddLine("Actual 24h: " + obj.optString("actual24"));
			
			
			this.AddLine("");
			//-workers
			JSONObject workers = (JSONObject) new JSONTokener(obj.getString("workers")).nextValue();
			Iterator<String> keys = workers.keys();
			List<String> sortKey = new ArrayList<String>();
		    while (keys.hasNext())
		        sortKey.add(keys.next());
		    
		    Collections.sort(sortKey);		      
		    ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			    
			
			int oCount = 0;
		    int maxHash = 0;
		    for (int i = 0; i < sortKey.size(); i++) {
		    	String key = sortKey.get(i);
		    	oCount++;		    	
		        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
				JSONObject worker = workers.getJSONObject(key);
				entitiesHashMap.put("worker", key);
				
				String hash = worker.getString("hashrate");				
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);					
					
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
		    }
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
		} catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}		
	}
	
	/**
	 * Summary and worker array both sit under "getappdata"; a worker's name and rate are read with
	 * optString, so a missing one shows as blank.
	 */
	private void parseLTCrabbit(String json){
		try{
			JSONObject obj = new JSONObject(json);
			JSONObject appData = obj.optJSONObject("getappdata");
			JSONObject user = appData.getJSONObject("user");				
			JSONArray workers = appData.getJSONArray("worker");
			
			String hr = user.optString("hashrate");
			txtInfo.setText("Total hash rate: " + hr);
			
			this.AddLine("Hash Rate Scrypt: " + user.optString("hashrate_scrypt"));
			this.AddLine("Hash Rate X11: " + user.optString("hashrate_x11"));
			
			this.AddLine("");
			this.AddLine("Share Rate: " + user.optString("sharerate"));
			this.AddLine("Invalid Share Rate: " + obj.optString("invalid_share_rate")); //-obj
			
			this.AddLine("");

			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			int oCount = 0;
		    int maxHash = 0;
			for(int i = 0; i < workers.length(); i++){
				oCount++;
				HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();				
				JSONObject worker = workers.getJSONObject(i);
				entitiesHashMap.put("worker", worker.optString("name"));				
				
				String hash = worker.optString("hashrate");				
				try
				{
					int hashRate = Integer.parseInt(hash);
					maxHash = Math.max(hashRate, maxHash);						
				}
				catch (Exception ex)
				{
					// Do nothing
				}
				
				entitiesHashMap.put("hash", hash);
				hashList.add(entitiesHashMap);
			}
			
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
			
		}
		catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}	
	}
	
	/**
	 * Per-currency blocks, sorted by currency key, each followed by that currency's worker rates
	 * as text; lvWorkers is not touched and keeps its previous adapter.
	 */
	private void parseMultipoolJSON(String json){
		try{
			//MultiPool 
			
			JSONObject obj = new JSONObject(json);
			JSONObject workers = obj.getJSONObject("workers");				
			JSONObject currencies = obj.getJSONObject("currency");
			
			Iterator<String> curKeys = currencies.keys();
			List<String> sortKey = new ArrayList<String>();
		    while (curKeys.hasNext())
		        sortKey.add(curKeys.next());
		    
		    Collections.sort(sortKey);			
			
			// Cleared so only the currency blocks remain.
			txtInfo.setText("");
			
			for (int i = 0; i < sortKey.size(); i++) {
		    	String key = sortKey.get(i);
		    	this.AddLine(key.toUpperCase() + ":");
		    	JSONObject currency = currencies.getJSONObject(key);
		    	this.AddLine("Total hash rate: " + currency.optString("hashrate"));
		    	
		    	this.AddLine("Confirmed Rewards: " + currency.optString("confirmed_rewards"));
		    	this.AddLine("Est. Rewards: " + currency.optString("estimated_rewards"));
		    	this.AddLine("Round Shares: " + currency.optString("round_shares"));		    	
		    	
		    	//-workers[key]: list of hr
		    	try{
		    		// The worker lookup uses the lowercased currency key, e.g. "LTC" under
		    		// "currency" looks up "ltc" under "workers".
		    		String currencyName = key.toLowerCase();
		    		JSONObject currencyWorkers = workers.getJSONObject(currencyName); //-must lowercase
		    	
			    	Iterator<String> wKeys = currencyWorkers.keys();		    	
				    while (wKeys.hasNext()) {		    	 
				    	String name = wKeys.next();
				    	JSONObject worker = currencyWorkers.getJSONObject(name);
				    	
				    	this.AddLine(name + " hashrate: " + worker.optString("hashrate"));
				    }
		    	}catch(Exception ex){
		    		// A currency with no matching workers entry is logged and skipped, so the
		    		// remaining currencies still render.
		    		Common.logError("parseMultipool worker error", ex);
		    	}
				    
				this.AddLine("");
				this.AddLine("");
		    }
			
			
		}
		catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}	
	}
	
	/**
	 * Balances per coin plus a worker list from "worker_stats"; all four balance objects and the
	 * array are required.
	 */
	private void parseScryptGuildJSON(String json){
		try{
			//MultiPool		
			
			JSONObject obj = new JSONObject(json);
			//-balances, worker_stats[]
			JSONObject balances = obj.getJSONObject("balances");
			
			//-balances: earnings, adjustments, payouts, conversions
			JSONObject earnings = balances.getJSONObject("earnings");
			JSONObject adjustments = balances.getJSONObject("adjustments");
			JSONObject payouts = balances.getJSONObject("payouts");
			JSONObject conversions = balances.getJSONObject("conversions");
			
			JSONArray workers = obj.getJSONArray("worker_stats");
			
			// The coin list comes from "earnings" only; a coin missing from the other three
			// balances shows an empty value there, since optString returns "".
			Iterator<String> curKeys = earnings.keys();
		    List<String> coins = new ArrayList<String>();
		    while (curKeys.hasNext())
		        coins.add(curKeys.next());
		    
		    Collections.sort(coins);		
			
			txtInfo.setText("");
			
			for (int i = 0; i < coins.size(); i++) {
		    	String key = coins.get(i);
		    	this.AddLine(key.toUpperCase() + ":");
		    	
		    	this.AddLine("Earnings: " + earnings.optString(key));
		    	this.AddLine("Adjustments: " + adjustments.optString(key));
		    	this.AddLine("Payouts: " + payouts.optString(key));
		    	this.AddLine("Conversions: " + conversions.optString(key));
		    	this.AddLine("");
			}
			
			if(workers != null){
				ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			    int maxHash = 0;
			    for (int i = 0; i < workers.length(); i++) {		    	
			        JSONObject worker = workers.getJSONObject(i);
			        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();			        
					
			        String key = worker.optString("worker_name");
					entitiesHashMap.put("worker", key);
					
					// Rows use "worker_name", which may be missing, and "speed", which must be
					// present.
					String hash = worker.getString("speed");
					try
					{
						int hashRate = Integer.parseInt(hash);
						maxHash = Math.max(hashRate, maxHash);						
					}
					catch (Exception ex)
					{
						// Do nothing
					}
					
					entitiesHashMap.put("hash", hash);
					hashList.add(entitiesHashMap);
			    }
				SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
				lvWorkers.setAdapter(adapterForList);
			}
		}
		catch (JSONException e) {			
			this.AddLine("*parse error*");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}	
	}
	
	/**
	 * Balances per currency in the summary, then one combined worker list across all currencies
	 * found in "hashrates".
	 */
	private void parseMegaMultipoolJSON(String json){
		try{
			//MultiPool 
			
			JSONObject obj = new JSONObject(json);
			JSONObject currencies = obj.getJSONObject("balance");
			
			Iterator<String> curKeys = currencies.keys();
			List<String> sortKey = new ArrayList<String>();
		    while (curKeys.hasNext())
		        sortKey.add(curKeys.next());
		    
		    Collections.sort(sortKey);			
			
			txtInfo.setText("");
			
			for (int i = 0; i < sortKey.size(); i++) {
		    	String key = sortKey.get(i);
		    	this.AddLine(key.toUpperCase() + ":");
		    	JSONObject currency = currencies.getJSONObject(key);
		    	this.AddLine("In trade: " + currency.optString("in_trade"));
		    	
		    	this.AddLine("Confirmed: " + currency.optString("confirmed"));
		    	this.AddLine("Unconfirmed: " + currency.optString("unconfirmed"));
				this.AddLine("");
				this.AddLine("");
		    }
			
			//-hashrates
			JSONObject hashrates = obj.getJSONObject("hashrates");
			Iterator<String> currencyKeys = hashrates.keys();
			ArrayList<HashMap<String, Object>> hashList = new ArrayList<HashMap<String, Object>>();
			// Currencies follow keys() order while workers inside each are sorted, so rows come
			// grouped by currency.
			while(currencyKeys.hasNext()){
				String currency = currencyKeys.next();
				JSONObject workers = hashrates.getJSONObject(currency);
				
				Iterator<String> keys = workers.keys();			
			    List<String> workerKeys = new ArrayList<String>();
			    while(keys.hasNext()){
			        workerKeys.add(keys.next());
			    }
				Collections.sort(workerKeys);
				int oCount = 0;
				for (int i = 0; i < workerKeys.size(); i++) {
			        
			    	String key = workerKeys.get(i);
			        oCount++;		    	
			        HashMap<String, Object> entitiesHashMap = new HashMap<String, Object>();
					JSONObject worker = workers.getJSONObject(key);
					// The label carries the currency in upper case, e.g. worker "rig1" under "abc"
					// becomes "rig1 (ABC)".
					entitiesHashMap.put("worker", key + " (" + currency.toUpperCase() + ")");	
					
					String hash = worker.getString("hashrate");
					entitiesHashMap.put("hash", hash);
					hashList.add(entitiesHashMap);
				
				}
			}
			// Set once after both loops, so rows from all currencies share one adapter.
			SimpleAdapter adapterForList = new SimpleAdapter(this, hashList, R.layout.worker_item, new String[]{"worker","hash"}, new int[]{R.id.txtWorkerItem, R.id.txtHashItem});
			lvWorkers.setAdapter(adapterForList);
		}catch (JSONException e) {			
			// Unlike the other parsers, the error line here is followed by two blank lines.
			this.AddLine("*parse error*");
			this.AddLine("");
			this.AddLine("");
		} catch (Exception e) {			
			txtInfo.setText(getString(R.string.errorProcessing));
		}	
	}
	
	/**
	 * Appends rather than replaces: each line is preceded by a newline, so AddLine("") yields a
	 * blank line and the parser's earlier setText stays at the top.
	 */
	private void AddLine(String txt){
		txtInfo.append("\n" + txt);
	}
	
	/**
	 * Builds an ad request, attaching the location from Common.getLocation only when it is
	 * non-null.
	 */
	private void getAdMobAd(){		
		
		AdRequest.Builder adBuild = new AdRequest.Builder();
		
		Location loc = Common.getLocation(this);
	    if (loc != null) { 
	    	adBuild.setLocation(loc);
	    }
	    
		AdRequest adRequest = adBuild.build();		
	    
		adView.loadAd(adRequest);
	}	
		
	
	/**
	 * Inner (non-static) class, so onPostExecute writes straight into the activity's views and
	 * parse methods on the UI thread, while doInBackground touches no views.
	 */
	class RequestTask extends AsyncTask<String, String, String>{     
    	
    	/**
    	 * Parser selector, set from the URL in doInBackground and read in processJSONresult; 0
    	 * selects the default parser.
    	 */
    	private int coinType = 0;
    	
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpResponse response;
			String responseString = null;
		    try {
		        // Only the first argument is used; UpdateStats passes exactly one URL.
		        response = httpclient.execute(new HttpGet(uri[0]));
		        StatusLine statusLine = response.getStatusLine();
		        
		        // pick the parser from the pool's host name
		        String url = uri[0].toLowerCase();
		        if(url.contains("ozco.in") || url.contains("ozcoin")){
		        	//- json = user, pool, worker
		        	coinType = 1;
		        }
		        if(url.contains("mine-litecoin.com") || url.contains("coinmine.pl")
		        		|| url.contains("dgc.cryptopools.com") || url.contains("doge.scryptpools.com") 
		        		|| url.contains("doge.hashfaster.com") || url.contains("nonstopmine.com") 
		        		|| url.contains("poolerino.com") || url.contains("cryptopools.com") 
	        			|| url.contains("scryptpools.com") || url.contains("hashfaster.com")
	        			|| url.contains("teamdoge.com") || url.contains("girino") 
	        			
	        		)		      
		        {
		        	//-mine-litecoin.com - just about any API that uses MineLiteCoin's cgminer code
		        	coinType = 2;
		        }
		        if(url.contains("btcguild.com"))
		        {
		        	coinType = 3;
		        }
		        if(url.contains("triplemining.com"))
		        {
		        	coinType = 4;
		        }
		        if(url.contains("litecoinpool.org"))
		        {
		        	coinType = 5;
		        }
		        if(url.contains("liteguardian.com"))
		        {
		        	coinType = 6;
		        }
		        if(url.contains("coinotron.com"))
		        {
		        	coinType = 7;
		        }		        
		        if(url.contains("d7.lt"))
		        {
		        	//- json = user => workers[]
		        	coinType = 8;		        
		        }
		        if(url.contains("miningpool.co"))
		        {
		        	coinType = 9;
		        }	
		        // Checked before the generic "multipool" test, whose else keeps a URL containing
		        // "megamultipool.com" at 11 instead of 10.
		        if(url.contains("megamultipool.com"))
		        {
		        	//-json = balance => unconfirmed, in_trade, confirmed	
		        	coinType = 11;
		        }
		        else
		        if(url.contains("multipool"))
		        {
		        	//-json = currency, workers
		        	coinType = 10;
		        }
		        // Later tests can still override 10 or 11, e.g. a URL containing both "multipool"
		        // and "scryptguild" ends at 12.
		        if(url.contains("scryptguild")){
		        	coinType = 12;
		        }
		        if(url.contains("ltcrabbit")){
		        	coinType = 13;
		        }
		        
		        // Only 200 and 202 bodies are read; ByteArrayOutputStream.toString decodes them
		        // with the platform default charset.
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK
		        		|| statusLine.getStatusCode() == HttpStatus.SC_ACCEPTED){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            responseString = out.toString();
		        } else{
		            //Closes the connection.
		            response.getEntity().getContent().close();
		            // A non-success status becomes an IOException carrying the reason phrase,
		            // caught just below, so the caller sees text such as "Error: Not Found".
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    } catch (ClientProtocolException e) {
		    		    	
		    	// Each catch returns "Error: " plus the message, which onPostExecute detects by
		    	// that prefix.
		    	responseString = "Error: " + e.getMessage();
		    } catch (IOException e) {
		    	
		    	responseString = "Error: " + e.getMessage();
		    }catch (Exception ex) {
		    	
		    	responseString = "Error: " + ex.getMessage();
		    } catch (Throwable e) {		    	
				responseString = "Error: " + e.getMessage();
			} 
		    return responseString;
		}

		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        
	        // A body that itself starts with "Error:" is shown as is instead of being parsed.
	        if(result.startsWith("Error:")){
	        	txtInfo.setText(result);
	        }else
	        	processJSONresult(result);
	    }
		
		private void processJSONresult(String result){
			if(result == null)
				txtInfo.setText(getString(R.string.errorProcessing));
			else{
				// Values 1 to 13 match the URL tests in doInBackground; 0 and any other value fall
				// to the default parser.
				switch(coinType){
					case 1:
						parseOzcoinJSON(result);
						break;
					case 2:
						parseMineLiteCoinJSON(result);
						break;
					case 3:
						parseBtGuildJSON(result);
						break;
					case 4:
						parseTripleMiningJSON(result);
						break;
					case 5:
						parseLiteCoinPoolOrg(result);
						break;
					case 6:
						parseLiteGuardian(result);
						break;
					case 7:
						parseCoinotronJSON(result);
						break;
					case 8:
						parseD7poolJSON(result);
						break;
					case 9:
						parseMiningpoolcoJSON(result);
						break;
					case 10:
						parseMultipoolJSON(result);
						break;
					case 11:
						parseMegaMultipoolJSON(result);
						break;
					case 12:
						parseScryptGuildJSON(result);
						break;
					case 13:
						parseLTCrabbit(result);
						break;
					default:
						parseBigVernPoolJSON(result);
						break;
				}
			}
		}
    }
}
