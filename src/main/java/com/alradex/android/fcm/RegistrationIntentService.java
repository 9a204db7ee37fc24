/*
 * An IntentService whose worker is named by TAG and whose onHandleIntent has an empty body, so
 * each intent it receives is dropped.
 */
package com.alradex.android.fcm;

import android.app.IntentService;
import android.content.Intent;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "AlradexFcmRegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
