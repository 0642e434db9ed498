/*
 * Form for adding or editing a pool's name and URL. The "poolid" extra picks the mode. With an id,
 * the fields are filled from PoolManager.getPool. On Save, the pool is either added or updated
 * through PoolManager, and then the screen closes.
 */
package com.calnerio.coinpoolmonitor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

public class PoolConfig extends SherlockActivity implements View.OnClickListener {

    // 0 adds a new pool; any other id edits that pool.
    private int _poolId;

    EditText txtPoolName;
    EditText txtPoolUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poolconfig);

        txtPoolName = (EditText)findViewById(R.id.txtPoolName);
        txtPoolUrl = (EditText)findViewById(R.id.txtPoolUrl);
        findViewById(R.id.btnSave).setOnClickListener(this);

        _poolId = getIntent().getIntExtra("poolid", 0);
        if (_poolId != 0)
        {
            HashMap<String, Object> pool = PoolManager.getPool(_poolId, this);
            // The pool map holds the name under the key "pool" and the address under the key
            // "url".
            txtPoolName.setText(pool.get("pool").toString());
            txtPoolUrl.setText(pool.get("url").toString());
        }
    }

    @Override
    public void onClick(View v) {
        String name = txtPoolName.getText().toString();
        String url = txtPoolUrl.getText().toString();
        // The typed text is saved exactly as entered, even when empty; no check is made on the
        // name or the URL.
        if (_poolId == 0)
            PoolManager.AddPool(name, url);
        else
            PoolManager.UpdatePool(_poolId, name, url);
        finish();
    }
}
