/*
 * Picks its title from the intent's type extra, and closes itself when that type has no title.
 */
package com.alradex.android.app;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.alradex.android.R;

/**
 * Opened by messages 3841-3845. The "blockchainType" extra selects the screen; the code has no
 * service behind these screens, so each one only shows its title and a line saying the service is
 * not available. An unknown type closes at once.
 */
public class AlradexBlockChainActivity extends AlradexBaseActivity {

  @Override protected int getTitleResourceId() {
    String type = getIntent().getStringExtra("blockchainType");
    if ("SignUp".equals(type)) {
      return R.string.blockchain_sign_up;
    } else if ("CreateAccount".equals(type)) {
      return R.string.blockchain_create_account;
    } else if ("SignIn".equals(type)) {
      return R.string.blockchain_sign_in;
    } else if ("SendCoin".equals(type)) {
      return R.string.blockchain_send_coin;
    } else if ("AccountStatement".equals(type)) {
      return R.string.blockchain_account_statement;
    }
    // 0 means no title, and onPostInitialized uses it to spot an unknown or missing type. A null
    // extra also ends here, because equals is called on the literals.
    return 0;
  }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_block_chain;
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    // The title lookup runs again here, so an unknown type closes the screen right after setup.
    if (getTitleResourceId() == 0) {
      ActivityCompat.finishAfterTransition(this);
    }
  }
}
