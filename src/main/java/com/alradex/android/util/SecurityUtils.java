package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.Preferences;
import com.alradex.android.security.MDCipher;

import java.security.NoSuchAlgorithmException;

/**
 * The admittance PIN. Only its SHA-256 hash (MDCipher) is kept, in Preferences.
 */
public class SecurityUtils {

    /**
     * True when the PIN's hash equals the stored one; false when no PIN is stored.
     */
    public static boolean verify(@NonNull Context context, String pin) {
        String stored = Preferences.getAdmittancePassword(context);
        try {
            return !TextUtils.isEmpty(stored) && stored.equals(MDCipher.doShaHash(pin));
        } catch (NoSuchAlgorithmException e) {
            AlradexLog.e(e, "failed to hash the PIN.");
            return false;
        }
    }

    /**
     * Stores the hash of a new PIN. False when the PIN is empty or the hash cannot be stored.
     */
    public static boolean update(@NonNull Context context, String pin) {
        try {
            String hash = MDCipher.doShaHash(pin);
            return hash != null && Preferences.setAdmittancePassword(context, hash);
        } catch (NoSuchAlgorithmException e) {
            AlradexLog.e(e, "failed to hash the PIN.");
            return false;
        }
    }
}
