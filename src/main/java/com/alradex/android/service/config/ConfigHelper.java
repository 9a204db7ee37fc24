/*
 * Fetches the remote config over the network and delivers it through ConfigCallback. get builds a
 * request through ConfigUtils, attaches a ResponseListener and queues it on the shared
 * NetworkManager. The result therefore arrives later, not from get itself. The listener turns a
 * JSON body into a Config with code 200, and turns a failure into a code and message with a null
 * Config.
 */
package com.alradex.android.service.config;

import android.content.Context;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.ConfigUtils;

import org.json.JSONObject;

public class ConfigHelper {

    public static void get(Context context, String userAgent, ConfigCallback listener) {
        NetworkRequest<JSONObject> request = ConfigUtils.createGetRequest(context, userAgent,
                new ResponseListener(context, listener));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Keeps the Context until the request finishes, both to parse error responses and to load the
     * fallback message.
     */
    private static class ResponseListener implements NetworkRequest.NetworkRequestListener {

        private Context mContext;
        private ConfigCallback mCallback;

        ResponseListener(Context context, ConfigCallback listener) {
            this.mContext = context;
            this.mCallback = listener;
        }

        @Override
        public void onResponse(int method, String url, Object value) {
            handleResponse(method, url, (JSONObject) value);
        }

        @SuppressWarnings("WeakerAccess")
        public void handleResponse(int method, String url, JSONObject rawData) {
            if (mCallback != null) {
                mCallback.onResult(200, null, ConfigUtils.getConfig(rawData));
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception exception) {
            // With a null callback, both the success and error paths drop the result silently.
            if (mCallback != null) {
                // Only a VolleyError whose parsed error response carries an Error object supplies
                // its own code and message. Every other case, including a null exception, falls
                // through to 500 with the unknown_error string.
                if (exception != null && exception instanceof VolleyError) {
                    Response errorResponse = ResponseHandler.getErrorResponse(mContext, (VolleyError) exception);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error error = errorResponse.getError();
                        if (error != null) {
                            mCallback.onResult(error.getCode(), error.getMessage(), null);
                            return;
                        }
                    }
                }
                mCallback.onResult(500, mContext.getString(R.string.unknown_error), null);
            }
        }
    }

    public interface ConfigCallback {
        void onResult(int code, String message, Config config);
    }
}
