/*
 * Sends the three authentication requests through one path: the public methods build the form
 * fields, send turns each field into a text part of a multipart POST queued on NetworkManager, and
 * a ResultListener maps the JSON reply or the error onto the caller's listener. Only sign-in adds
 * the password grant type and client id and reads an AuthInfo from the reply; sign-up and reset
 * succeed with null as soon as any reply arrives.
 */
package com.alradex.android.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.block.data.Error;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.block.data.Response;
import com.alradex.android.constants.AlradexApiConstants;
import com.alradex.android.constants.AuthenticationConstants;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.util.Utils;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client of the sign-in, sign-up and reset-password endpoints. Each request is a multipart POST
 * of the given params to the given URL and ends in exactly one call of its listener, on the main
 * thread. A method that throws has called nothing.
 */
public class ServerAuthenticator {

    public interface AuthenticatorListener {
        void onSuccess(String url, @Nullable AuthInfo result);

        void onFailure(String url, @Nullable Error error);
    }

    /**
     * Package-private, so code outside the package obtains it through
     * AuthManager.getServerAuthenticatorInstance.
     */
    ServerAuthenticator() {
    }

    /**
     * Succeeds with the AuthInfo read from the reply's "data" (access_token, token_type,
     * expires_in, refresh_token, scope, group). A reply without access token fails.
     */
    public void requestSignIn(@NonNull Context context, @NonNull String url, @NonNull Map<String, String> params,
                              @NonNull AuthenticatorListener listener) {
        // Copies the params so the added fields never change the caller's map.
        Map<String, String> fields = new HashMap<>(params);
        fields.put(AuthenticationConstants.Authentication.FIELD_NAME_GRANT_TYPE,
                AuthenticationConstants.Authentication.GRANT_TYPE_VALUE_PASSWORD);
        String clientId = Utils.getVerificationCode(context, AlradexApiConstants.Release.Platform.ANDROID);
        // The client id is sent only when Utils returns a non-empty value; otherwise the field is
        // left out rather than sent empty.
        if (!TextUtils.isEmpty(clientId)) {
            fields.put(AuthenticationConstants.Authentication.FIELD_NAME_CLIENT_ID, clientId);
        }
        send(context, url, fields, true, listener);
    }

    /**
     * Succeeds with a null AuthInfo; the user signs in afterwards.
     */
    public void requestSignUp(@NonNull Context context, @NonNull String url, @NonNull Map<String, String> params,
                              @NonNull AuthenticatorListener listener) {
        send(context, url, params, false, listener);
    }

    public void requestResetPassword(@NonNull Context context, @NonNull String url, @NonNull Map<String, String> params,
                                     @NonNull AuthenticatorListener listener) {
        send(context, url, params, false, listener);
    }

    private void send(@NonNull Context context, @NonNull String url, @NonNull Map<String, String> params,
                      boolean signIn, @NonNull AuthenticatorListener listener) {
        List<MultipartItem> items = new ArrayList<>();
        // Each entry becomes one text part, in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            items.add(new MultipartItem.Builder(param.getKey(), param.getValue()).fieldType(DataBlockConstants.MultipartItemType.TEXT).build());
        }

        NetworkRequestInfo info = new NetworkRequestInfo(context, Request.Method.POST, url, null, null);
        NetworkRequest<JSONObject> request = new TextMultipartNetworkRequest(context, info, items);
        // The listener keeps the application context and the signIn flag that decides how the
        // reply is read.
        request.addListener(new ResultListener(context.getApplicationContext(), signIn, listener));
        // Queuing is the last step, so a failure while building the parts sends nothing and calls
        // no listener.
        NetworkManager.getInstance(context).add(request);
    }

    private static final class ResultListener implements NetworkRequest.NetworkRequestListener<JSONObject> {

        private final Context context;
        private final boolean signIn;
        private final AuthenticatorListener listener;

        private ResultListener(Context context, boolean signIn, AuthenticatorListener listener) {
            this.context = context;
            this.signIn = signIn;
            this.listener = listener;
        }

        @Override
        public void onResponse(int method, @NonNull String url, @NonNull JSONObject response) {
            // Sign-up and reset ignore the reply body.
            if (!signIn) {
                listener.onSuccess(url, null);
                return;
            }

            // optJSONObject gives null when "data" is missing or is not an object.
            AuthInfo authInfo = ResponseHandler.getResponse(response.optJSONObject("data"), AuthInfo.class);
            if (authInfo != null && !TextUtils.isEmpty(authInfo.getAccessToken())) {
                listener.onSuccess(url, authInfo);
            } else {
                // A null error is reported as "unknown error".
                listener.onFailure(url, null);
            }
        }

        /**
         * Reports the server's error, or the bare status when the body holds none. The application
         * context keeps a 401 here from signing the caller's screen out.
         */
        @Override
        public void onErrorResponse(int method, @NonNull String url, @Nullable Exception e) {
            Error error = null;
            // Exceptions other than VolleyError report a null error.
            if (e instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) e;
                Response response = ResponseHandler.getErrorResponse(context, volleyError);
                if (response != null) {
                    error = response.getError();
                }
                // Example: a 500 reply whose body holds no error yields Error(500, null); a
                // failure with no reply at all keeps the error null.
                if (error == null && volleyError.networkResponse != null) {
                    error = new Error(volleyError.networkResponse.statusCode, null);
                }
            }
            // Called once per failed request, with or without an error.
            listener.onFailure(url, error);
        }
    }
}
