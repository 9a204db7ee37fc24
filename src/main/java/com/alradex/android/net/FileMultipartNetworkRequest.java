/*
 * Uploads a list of files as one multipart request and relays the outcome to the listeners
 * registered on this NetworkRequest. createRequest marks the URL as requested and builds a
 * FileMultipartRequest. Its two callbacks log in debug builds, then pass the method, URL and
 * result or error to each listener in getListenerList. Its headers combine the multipart defaults
 * with those from the request info, and its retry policy uses the info's timeout and retry count.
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
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * responsible holding multipart request specs and might be useful for uploading multiple FILEs in FORM-DATA format.
 *
 */
public class FileMultipartNetworkRequest extends NetworkRequest<JSONObject> {

    /**
     * Passed unchanged to FileMultipartRequest, which adds one part per file when the body is
     * first built.
     */
    private final List<File> files;

    public FileMultipartNetworkRequest(@NonNull final Context context,
                                       @NonNull final NetworkRequestInfo networkRequestInfo,
                                       final List<File> files) {
        super(context, networkRequestInfo);

        this.files = files;
    }

    @Override
    Request<JSONObject> createRequest(@NonNull final NetworkRequestInfo networkRequestInfo) {

        final int method = networkRequestInfo.getMethod();
        final String url = networkRequestInfo.getUrl();

        // The status is set before the Volley request exists, so the URL counts as requested even
        // if construction below fails.
        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        // FileMultipartRequest takes the error listener before the success listener, the reverse
        // of the Json requests in this package.
        final Request<JSONObject> request = new FileMultipartRequest(method, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished with error: %s. url: %s", error, url);
                        }

                        // The list is read when the reply arrives, so listeners added after
                        // createRequest but before completion are still notified.
                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onErrorResponse(method, url, error);
                        }
                    }
                }, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Runs on the thread where Volley delivers responses, normally the main thread.
                deliverSuccess(response);
            }

            public void deliverSuccess(JSONObject response) {

                if (AlradexLog.DEBUG) {
                    AlradexLog.d("finished successfully. url: %s, response: %s", url, response);
                }

                for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                    listener.onResponse(method, url, response);
                }
            }
        }, files) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = super.getHeaders();
                // putAll runs after the base headers are set, so any Cache-Control or Accept from
                // the request info replaces the multipart defaults.
                headers.putAll(networkRequestInfo.getHeaders());

                return headers;
            }
        };

        // For example, a 5000 ms timeout with a retry count of 1 gives one retry, its timeout
        // grown by the default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                networkRequestInfo.getTimeoutInMillis(),
                networkRequestInfo.getRetryCount(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is created based on url: %s, method: %s. request: %s", url, NetworkUtils.getMethodAsString(method), request);
        }

        return request;
    }
}
