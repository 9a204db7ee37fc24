/*
 * Builds a Volley StringRequest from a NetworkRequestInfo and passes its outcome to every listener
 * registered on the NetworkRequest base. createRequest reads the URL and method, marks the URL as
 * REQUESTED in the info, and wires a success listener and an error listener that loop over
 * getListenerList(). It then returns the request without adding it to any queue.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

public class StringNetworkRequest extends NetworkRequest<String> {

    public StringNetworkRequest(@NonNull Context context, @NonNull NetworkRequestInfo info) {
        super(context, info);
    }

    @Override
    Request<String> createRequest(@NonNull final NetworkRequestInfo info) {
        final String url = info.getUrl();
        final int method = info.getMethod();
        // The status is keyed by URL and set while the request is built, not when it is sent or
        // answered; nothing in this class moves it past REQUESTED.
        info.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getListenerList() is read when the callback fires, not when the request is
                // built, so a listener added after createRequest still hears the result.
                for (NetworkRequest.NetworkRequestListener<String> listener : getListenerList()) {
                    listener.onErrorResponse(method, url, error);
                }
            }
        };

        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                for (NetworkRequest.NetworkRequestListener<String> listener : getListenerList()) {
                    listener.onResponse(method, url, response);
                }
            }
        };

        // No retry policy or extra headers are set here, so Volley's StringRequest defaults apply.
        StringRequest request = new StringRequest(method, url, listener, errorListener);

        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is created based on url: %s, method: %s. request: %s", url, NetworkUtils.getMethodAsString(method), request);
        }

        return request;
    }
}
