/*
 * Turns a NetworkRequestInfo into a Volley request for a record. GET and DELETE become a plain
 * JSON request, POST and PUT become a multipart request built from the field list, and any other
 * method gives null. Each builder marks the URL as REQUESTED in requestInfo before creating the
 * request and applies requestInfo's timeout and retry count. Each forwards the outcome to every
 * listener from getListenerList, together with the method and URL.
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
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecordNetworkRequest extends NetworkRequest<JSONObject> {

    /**
     * Null when the two-argument constructor is used; RecordMultipartRequest then holds no fields,
     * so a POST or PUT sends an empty form.
     */
    private final List<DataItemFieldInfo> fieldDataList;

    /**
     * Constructor.
     */
    public RecordNetworkRequest(@NonNull final Context context, @NonNull final NetworkRequestInfo requestInfo) {
        // For GET and DELETE, which need no field list.
        this(context, requestInfo, null);
    }

    /**
     * Constructor.
     */
    public RecordNetworkRequest(@NonNull final Context context, @NonNull final NetworkRequestInfo requestInfo,
                                 final List<DataItemFieldInfo> fieldDataList) {
        super(context, requestInfo);

        this.fieldDataList = fieldDataList;
    }

    @Override
    Request<JSONObject> createRequest(@NonNull final NetworkRequestInfo requestInfo) {
        switch (requestInfo.getMethod()) {
            case Request.Method.GET:
            case Request.Method.DELETE:
                return createJsonRequest(requestInfo);
            case Request.Method.POST:
            case Request.Method.PUT:
                return createMultipartRequest(requestInfo);
        }
        return null;
    }

    /**
     * The URL is read once so that the status entry, the logs and every listener call use the same
     * string, even if requestInfo's page or query strings change before the response arrives.
     */
    private Request<JSONObject> createMultipartRequest(@NonNull final NetworkRequestInfo requestInfo) {
        final String url = requestInfo.getUrl();
        final int method = requestInfo.getMethod();

        requestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        // RecordMultipartRequest takes the error listener before the success listener, the reverse
        // of JsonObjectRequest below.
        Request<JSONObject> request = new RecordMultipartRequest(method, url,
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
                    public void onResponse(JSONObject dataItem) {
                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished successfully. url: %s", url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onResponse(method, url, dataItem);
                        }
                    }
                },
                this.fieldDataList) {

            // Base headers come first and requestInfo's headers are put over them, so requestInfo
            // wins on any shared name.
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

    /**
     * Same URL and status handling as the multipart path, but the request body is null and the
     * headers are requestInfo's map alone.
     */
    private Request<JSONObject> createJsonRequest(@NonNull final NetworkRequestInfo requestInfo) {
        final String url = requestInfo.getUrl();
        final int method = requestInfo.getMethod();

        requestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.REQUESTED);

        // Arguments are method, URL, a null JSON body, then the success listener and the error
        // listener.
        Request<JSONObject> request = new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject dataItem) {
                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished successfully. url: %s", url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onResponse(method, url, dataItem);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        if (AlradexLog.DEBUG) {
                            AlradexLog.d("finished with error: %s. url: %s", volleyError, url);
                        }

                        for (NetworkRequestListener<JSONObject> listener : getListenerList()) {
                            listener.onErrorResponse(method, url, volleyError);
                        }
                    }
                }) {

            // Hands back requestInfo's live query-string map; the same entries are already
            // appended to the URL by getUrl.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestInfo.getQueryStringMap();
            }

            // Returns requestInfo's own map instead of merging it with base headers, so only its
            // entries are sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return requestInfo.getHeaders();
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
