/*
 * Shows the settings screen: the base activity takes the title and layout ids from here, and on
 * first creation the password settings fragment is placed in the container.
 */
package com.alradex.android.app;

import android.os.Bundle;

import com.alradex.android.R;

/**
 * Settings opened by message 2817 (drawer or scene menu). It hosts the service lock preferences;
 * the "__callerUid" extra is not needed here.
 */
public class AlradexSettingsActivity extends AlradexBaseActivity {

  @Override protected int getTitleResourceId() { return R.string.settings; }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_settings;
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    // After a recreation the fragment manager has restored the fragment already.
    if (savedInstanceState == null) {
      // replace leaves only this fragment in the container, and commit runs the transaction
      // asynchronously.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, new AlradexPasswordSettingsFragment())
          .commit();
    }
  }
}
