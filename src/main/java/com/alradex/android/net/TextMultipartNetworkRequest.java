/*
 * Creates a multipart request whose text parts come from the item list given to the constructor,
 * and passes the JSON response to every listener on the NetworkRequest base. createRequest marks
 * the URL as REQUESTED and builds error and success listeners that log in debug builds and loop
 * over getListenerList(). It subclasses TextMultipartRequest inline to merge the info's headers
 * into the base headers, and sets a retry policy from the info's timeout and retry count.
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

public class TextMultipartNetworkRequest extends NetworkRequest<JSONObject> {
    /**
     * Stored as the same list reference the caller passed, possibly null; TextMultipartRequest
     * makes its own copy and treats null or empty as no parts.
     */
    private final List<MultipartItem> multipartItems;

    public TextMultipartNetworkRequest(@NonNull Context context, @NonNull NetworkRequestInfo info,
                                List<MultipartItem> itemList) {
        super(context, info);
        this.multipartItems = itemList;
    }

    @Override
    Request<JSONObject> createRequest(@NonNull final NetworkRequestInfo info) {
        final int method = info.getMethod();
        final String url = info.getUrl();

        info.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("finished with error: %s. url: %s", error, url);
                }
                for (NetworkRequest.NetworkRequestListener<JSONObject> listener : getListenerList()) {
                    listener.onErrorResponse(method, url, error);
                }
            }
        };

        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("finished successfully. url: %s, response: %s", url, response);
                }
                for (NetworkRequest.NetworkRequestListener<JSONObject> listener : getListenerList()) {
                    listener.onResponse(method, url, response);
                }
            }
        };

        TextMultipartRequest request = new TextMultipartRequest(
                method, url, errorListener, listener, multipartItems) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Info headers are put after the base headers, so on a duplicate name the info's
                // value wins; putAll needs the map from super.getHeaders() to accept writes.
                final Map<String, String> headers = super.getHeaders();
                headers.putAll(info.getHeaders());
                return headers;
            }
        };

        // Volley's DefaultRetryPolicy grows the timeout by timeout times multiplier on each retry,
        // so 1.0 doubles it: a 5000 ms timeout with retry count 2 allows attempts of 5000, 10000
        // and 20000 ms.
        request.setRetryPolicy(
                new DefaultRetryPolicy(info.getTimeoutInMillis(), info.getRetryCount(), 1.0f));

        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is created based on url: %s, method: %s. request: %s",
                    url, NetworkUtils.getMethodAsString(method), request);
        }

        return request;
    }
}
