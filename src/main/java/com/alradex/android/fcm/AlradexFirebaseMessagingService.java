package com.alradex.android.fcm;

import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.service.push.PushHelper;
import com.alradex.android.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the device's push token from Firebase Messaging. It is registered with the server for
 * the signed-in account while the application says push is available, else deregistered.
 */
public class AlradexFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        if (Utils.isPushAvailable(getApplication())) {
            AuthInfo authInfo = AuthManager.getInstance().getAuth();
            PushHelper.register(this, authInfo != null ? authInfo.getAccount() : null, token, null);
        } else {
            PushHelper.deregister(this, token, null);
        }
    }
}
