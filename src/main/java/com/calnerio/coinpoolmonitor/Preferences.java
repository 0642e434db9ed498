/*
 * Preference screen inflated from R.xml.preferences, with the Sherlock theme applied before
 * super.onCreate on devices older than Ice Cream Sandwich.
 */
package com.calnerio.coinpoolmonitor;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
           setTheme(R.style.Theme_Sherlock);
       }
       super.onCreate(savedInstanceState);
       addPreferencesFromResource(R.xml.preferences);
   }
	
}
