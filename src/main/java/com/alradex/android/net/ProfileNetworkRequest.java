/*
 * Turns a NetworkRequestInfo into a Volley request for profile updates, whose body is a multipart
 * form built from the given items. Only PUT is handled, and createRequest returns null for any
 * other method. Success and error callbacks are forwarded to every listener from getListenerList,
 * along with the method and URL the request was built with.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileNetworkRequest extends NetworkRequest<JSONObject> {

    /**
     * Kept by reference and handed to ProfileMultipartRequest, which copies it when the request is
     * created; changes made after that do not reach the request.
     */
    private final List<MultipartItem> items;

    public ProfileNetworkRequest(@NonNull final Context context,
                                 @NonNull final NetworkRequestInfo requestInfo,
                                 final List<MultipartItem> items) {
        super(context, requestInfo);

        this.items = items;
    }

    @Override
    Request<JSONObject> createRequest(@NonNull final NetworkRequestInfo requestInfo) {
        switch (requestInfo.getMethod()) {
            case Request.Method.PUT:
                return createMultipartRequest(requestInfo);
        }
        return null;
    }

    /**
     * The URL is read once so that the REQUESTED status, the Volley request and both callbacks use
     * the same string. requestInfo's URL follows its page and query strings, and statuses are
     * keyed by it.
     */
    private Request<JSONObject> createMultipartRequest(@NonNull final NetworkRequestInfo requestInfo) {
        final String url = requestInfo.getUrl();
        final int method = requestInfo.getMethod();

        requestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        Request<JSONObject> request = new ProfileMultipartRequest(method, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished with error: %s. url: %s", volleyError, url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onErrorResponse(method, url, volleyError);
                        }
                    }
                },
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished successfully. url: %s", url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onResponse(method, url, jsonObject);
                        }
                    }
                },
                items) {

            // Base headers come first and requestInfo's headers are put over them, so on a shared
            // name such as Authorization the requestInfo value is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers =  super.getHeaders();

                // overwrite with custom headers
                headers.putAll(requestInfo.getHeaders());

                return headers;
            }

        };

        // Timeout and retry count come from requestInfo; the backoff multiplier is Volley's
        // default.
        request.setRetryPolicy(new DefaultRetryPolicy(requestInfo.getTimeoutInMillis(),
                requestInfo.getRetryCount(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is created based on url: %s, method: %s. request: %s",
                    url, NetworkUtils.getMethodAsString(method), request);
        }

        return request;
    }

}
