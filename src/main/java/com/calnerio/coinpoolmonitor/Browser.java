/*
 * Shows a web page in an embedded view when the activity is created, titling the screen with the
 * intent's "pool" extra and loading the intent's "url" extra.
 */
package com.calnerio.coinpoolmonitor;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

public class Browser extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);

        setTitle(getIntent().getStringExtra("pool"));
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
