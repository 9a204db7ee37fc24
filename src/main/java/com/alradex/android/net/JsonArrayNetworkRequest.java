/*
 * Loads a JSON array through Volley's JsonArrayRequest and relays the array or error to the
 * listeners registered on this NetworkRequest. createRequest marks the URL as requested and passes
 * the optional JSON array as the request body. Unlike the other request types here, it sets no
 * custom headers or retry policy and logs nothing on delivery, so Volley's defaults apply.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

import org.json.JSONArray;

/**
 *
 * responsible holding request specs and might be useful for loading JSON response in ARRAY-JSON format.
 *
 */
public class JsonArrayNetworkRequest extends NetworkRequest<JSONArray> {

    /**
     * Sent as the request body. It may be null when the request has no body.
     */
    private final JSONArray jsonRequest;

    public JsonArrayNetworkRequest(@NonNull final Context context,
                                   @NonNull final NetworkRequestInfo networkRequestInfo,
                                   final JSONArray jsonRequest) {
        super(context, networkRequestInfo);

        this.jsonRequest = jsonRequest;
    }

    @Override
    Request<JSONArray> createRequest(@NonNull final NetworkRequestInfo networkRequestInfo) {

        final int method = networkRequestInfo.getMethod();
        final String url = networkRequestInfo.getUrl();

        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        // Here the success listener comes before the error listener, in Volley's JsonArrayRequest
        // argument order.
        final Request<JSONArray> request = new JsonArrayRequest(
                method,
                url,
                jsonRequest,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        deliverSuccess(response);
                    }

                    public void deliverSuccess(JSONArray response) {
                        // Each listener registered when the response arrives is called in
                        // insertion order with the method and URL captured above.
                        for (NetworkRequestListener<JSONArray> listener : getListenerList()) {
                            listener.onResponse(method, url, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors include non-2xx replies and unparsable arrays, which Volley
                        // reports through this listener.
                        for (NetworkRequestListener<JSONArray> listener : getListenerList()) {
                            listener.onErrorResponse(method, url, error);
                        }
                    }
                });

        // This is the only debug log for this type. Delivery and errors are not logged.
        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is created based on url: %s, method: %s. request: %s", url, NetworkUtils.getMethodAsString(method), request);
        }

        return request;
    }
}
