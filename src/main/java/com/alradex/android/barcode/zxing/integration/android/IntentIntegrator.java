/*
 * Wraps the zxing scan intent for one activity: the builder methods collect the beep flag and
 * extra values, initiateScan sends them with startActivityForResult, and parseActivityResult reads
 * the scanned text and format from the returned intent. A device without a scanner app only gets a
 * log entry.
 */
package com.alradex.android.barcode.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.ActivityConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a barcode scan through the zxing scan intent, which a barcode scanner app handles, and
 * reads its result. The result comes back to the activity's onActivityResult with REQUEST_CODE.
 */
public class IntentIntegrator {
    /**
     * The activity's onActivityResult must check this code before calling parseActivityResult.
     */
    public static final int REQUEST_CODE = ActivityConstants.RequestCode.REQUEST_MESSAGE_SCAN_BARCODE;

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_BEEP_ENABLED = "BEEP_ENABLED";
    private static final String EXTRA_RESULT = "SCAN_RESULT";
    private static final String EXTRA_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private final Activity activity;
    private final Map<String, Object> moreExtras = new HashMap<>();
    private boolean beepEnabled = true;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
        return this;
    }

    /**
     * The value is sent with the scan intent as a String.
     */
    public IntentIntegrator addExtra(String key, Object value) {
        moreExtras.put(key, value);
        return this;
    }

    public void initiateScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Beep stays on unless setBeepEnabled(false) was called.
        intent.putExtra(EXTRA_BEEP_ENABLED, beepEnabled);
        for (Map.Entry<String, Object> extra : moreExtras.entrySet()) {
            // String.valueOf turns a null value into the text "null".
            intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
        }

        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            AlradexLog.e(e, "no barcode scanner app handles %s.", ACTION_SCAN);
        }
    }

    /**
     * Reads the result intent of a successful scan (RESULT_OK).
     */
    public static IntentResult parseActivityResult(Intent intent) {
        // Missing extras come back as null fields; the intent itself must not be null.
        return new IntentResult(intent.getStringExtra(EXTRA_RESULT), intent.getStringExtra(EXTRA_RESULT_FORMAT));
    }
}
