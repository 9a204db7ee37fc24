/*
 * Sets up the Firebase app for push, builds the push token lookup and registration requests, and
 * builds upstream chat messages. Registration and deregistration share one private builder. It
 * posts alternating field names and values as a text multipart to the register endpoint, and the
 * action field chooses which operation the server runs. makeMessageToSend takes the sender id from
 * getFirebaseApp, so Firebase is initialised on first use if nothing else has done it.
 * getPushUserData reads the "data" object of a JSON reply into a PushUserData with Gson.
 */
package com.alradex.android.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.constants.PushConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.service.push.PushUserData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push device requests ("<base>/push/...") and the chat message sent upstream through FCM.
 */
public class PushUtils {

    /**
     * The default FirebaseApp; the first call initialises it from the firebase_* string settings.
     */
    public static FirebaseApp getFirebaseApp(@NonNull Context context) {
        // Once any FirebaseApp exists, getInstance returns the default one and the resource
        // settings are not read again. This branch therefore expects an existing app to be the
        // default app.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return FirebaseApp.getInstance();
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.firebase_application_id))
                .setApiKey(context.getString(R.string.firebase_api_key))
                .setProjectId(context.getString(R.string.firebase_project_id))
                .setGcmSenderId(context.getString(R.string.firebase_sender_id))
                .build();
        // The application context is passed, so the app instance does not keep the possibly
        // shorter-lived context given by the caller.
        return FirebaseApp.initializeApp(context.getApplicationContext(), options);
    }

    /**
     * Returns null when "data" is missing or is not an object.
     */
    public static PushUserData getPushUserData(@NonNull JSONObject obj) {
        try {
            // getJSONObject throws rather than returning null when "data" is absent or not an
            // object, so those cases end in the catch and return null.
            JSONObject jsonObject = obj.getJSONObject("data");
            if (jsonObject != null) {
                // A JsonSyntaxException from Gson is not caught here; it reaches the caller if
                // "data" does not fit PushUserData.
                return new Gson().fromJson(jsonObject.toString(), PushUserData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }
        return null;
    }

    /**
     * GET "<base>/push/token?email=<email>", the e-mail URL-encoded.
     */
    public static NetworkRequest<JSONObject> createGetTokenRequest(@NonNull Context context, String email,
                                                                 @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Uri.encode escapes characters such as '+' and '@', so the address survives as one query
        // value.
        String url = String.format("%s/%s?email=%s", Utils.getBaseUrl(context), "push/token", Uri.encode(email));
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.GET, url, listener);
    }

    /**
     * POST "<base>/push/register", multipart "action"="register_new_client", "email",
     * "registration_token"=playerId, "device_uuid".
     */
    public static NetworkRequest<JSONObject> createRegisterRequest(@NonNull Context context, String email, String playerId,
                                                                 @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // The array alternates field names and values. device_uuid comes from DeviceUtils for the
        // current device, and the player id is sent under the registration token field.
        return createRegisterEndpointRequest(context, new String[]{
                PushConstants.FIELD_NAME_ACTION, PushConstants.ACTION_REGISTER_CLIENT,
                "email", email,
                PushConstants.FIELD_NAME_REGISTRATION_TOKEN, playerId,
                "device_uuid", DeviceUtils.getDeviceToken(context)}, listener);
    }

    /**
     * POST "<base>/push/register", multipart "action"="unregister_client", "device_uuid",
     * "registration_token".
     */
    public static NetworkRequest<JSONObject> createDeregisterRequest(@NonNull Context context, String deviceToken,
                                                                   String registrationToken,
                                                                   @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Unlike registration, the device id comes from the caller instead of DeviceUtils, and no
        // e-mail is sent.
        return createRegisterEndpointRequest(context, new String[]{
                PushConstants.FIELD_NAME_ACTION, PushConstants.ACTION_UNREGISTER_CLIENT,
                "device_uuid", deviceToken,
                PushConstants.FIELD_NAME_REGISTRATION_TOKEN, registrationToken}, listener);
    }

    private static NetworkRequest<JSONObject> createRegisterEndpointRequest(@NonNull Context context, String[] keyValue,
                                                                          @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String url = String.format("%s/%s", Utils.getBaseUrl(context), "push/register");
        // Both register actions go to this single URL and differ only in their fields. The request
        // is a POST with the shared default retry count.
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // keyValue is laid out as name, value, name, value, as both callers build it.
        NetworkRequest<JSONObject> networkRequest = new TextMultipartNetworkRequest(context, info,
                NetworkUtils.createMultipartItemList(keyValue));
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    /**
     * An upstream message to the FCM sender of this app, asking it to deliver a conversation
     * message to the device of targetToken.
     */
    public static RemoteMessage makeMessageToSend(@NonNull Context context, String conversationKey, String targetToken,
                                                  String senderAccount, String body) {
        // Reads the sender id from the Firebase options, first initialising Firebase from
        // resources if no app exists yet.
        String senderId = getFirebaseApp(context).getOptions().getGcmSenderId();
        // One random UUID serves both as the FCM message id and as the message-id data field, so
        // the id in the payload matches the one the message is sent with.
        String messageId = UUID.randomUUID().toString();
        // The destination is the sender id followed by PushConstants.SENDER_DOMAIN, and the target
        // device token travels as a data field under FIELD_NAME_TO. RemoteMessage data values are
        // strings, hence String.valueOf on the push type.
        return new RemoteMessage.Builder(senderId + PushConstants.SENDER_DOMAIN)
                .setMessageId(messageId)
                .addData(PushConstants.FIELD_NAME_ACTION, PushConstants.ACTION_SEND_DOWNSTREAM_MESSAGE)
                .addData(PushConstants.FIELD_NAME_TO, targetToken)
                .addData(PushConstants.FIELD_NAME_PUSH_TYPE, String.valueOf(PushConstants.PushType.CONVERSATION))
                .addData(PushConstants.Conversation.FIELD_NAME_CONVERSATION_KEY, conversationKey)
                .addData(PushConstants.Conversation.FIELD_NAME_SENDER, senderAccount)
                .addData(PushConstants.Conversation.FIELD_NAME_MESSAGE, body)
                .addData(PushConstants.Conversation.FIELD_NAME_MESSAGE_ID, messageId)
                .addData(PushConstants.Conversation.FIELD_NAME_DATE, DateTimeUtils.getTimestamp())
                .build();
    }
}
