/*
 * Sends a JSON object request through Volley's JsonObjectRequest and relays the parsed object or
 * error to the listeners registered on this NetworkRequest. createRequest marks the URL as
 * requested and wires callbacks that log in debug builds and call each listener with the method
 * and URL. It also overrides getParams and getHeaders to read from the request info. The timeout
 * and retry count in the request info set the retry policy.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 *
 * responsible holding request specs and might be useful for loading JSON response in OBJECT-JSON format.
 *
 */
public class JsonNetworkRequest extends NetworkRequest<JSONObject> {

    /**
     * Serialized as the request body. It may be null.
     */
    private final JSONObject jsonRequest;

    /**
     * The constructor takes the JSON body before the request info, unlike the other NetworkRequest
     * subclasses here.
     */
    public JsonNetworkRequest(@NonNull final Context context,
                              final JSONObject jsonRequest,
                              final NetworkRequestInfo networkRequestInfo) {
        super(context, networkRequestInfo);

        this.jsonRequest = jsonRequest;
    }

    @Override
    Request<JSONObject> createRequest(@NonNull final NetworkRequestInfo networkRequestInfo) {

        final String url = networkRequestInfo.getUrl();
        final int method = networkRequestInfo.getMethod();
        // The status is recorded before the request is built or queued.
        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        final Request<JSONObject> request = new JsonObjectRequest(method, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        deliverSuccess(response);
                    }

                    public void deliverSuccess(final JSONObject response) {

                        if (AlradexLog.DEBUG) {
                            // Only the URL is logged on success, not the response body.
                            AlradexLog.d("finished successfully. url: %s", url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onResponse(method, url, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (AlradexLog.DEBUG) {
                    AlradexLog.d("finished with error: %s. url: %s", error, url);
                }

                // The same error object goes to each listener, in the order the listeners were
                // added.
                for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                    listener.onErrorResponse(method, url, error);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Reads the query-string map from the request info each time Volley asks for the
                // params.
                return networkRequestInfo.getQueryStringMap();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The request info's headers are returned as they are, with no Cache-Control or
                // Accept defaults added.
                return networkRequestInfo.getHeaders();
            }
        };

        // The timeout is in milliseconds, and the retry count is the number of extra attempts
        // after the first.
        request.setRetryPolicy(new DefaultRetryPolicy(
                networkRequestInfo.getTimeoutInMillis(),
                networkRequestInfo.getRetryCount(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (AlradexLog.DEBUG) {
            // The log shows the method as text, for example "POST" followed by the URL.
            AlradexLog.d("%s %s", NetworkUtils.getMethodAsString(method), url);
        }

        return request;
    }
}
