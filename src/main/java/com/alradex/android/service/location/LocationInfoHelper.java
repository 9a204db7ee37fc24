/*
 * Fetches location settings for a data block and pipeline and reports the outcome through a single
 * callback. get builds the request with LocationInfoUtils, attaches a listener and queues it on
 * the NetworkManager singleton. The listener then turns a success into code 200 with the parsed
 * LocationInfo. A failure becomes the server's own error code and message when ResponseHandler can
 * extract them, or otherwise code 500 with a localized unknown-error text.
 */
package com.alradex.android.service.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.LocationInfoUtils;

import org.json.JSONObject;

public class LocationInfoHelper {

    /**
     * The message is null on success, and the LocationInfo is null on every failure path.
     */
    public interface LocationInfoCallback {
        void onResult(int code, @Nullable String message, @Nullable LocationInfo locationInfo);
    }

    public static void get(@NonNull Context context, @NonNull String dataBlockId, @NonNull String pipelineId, @NonNull LocationInfoCallback callback) {
        NetworkRequest<JSONObject> request = LocationInfoUtils.createGetRequest(context, dataBlockId, pipelineId, new LocationInfoRequestListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Keeps the context so that error responses can be decoded and the fallback message looked up
     * as a string resource.
     */
    private static class LocationInfoRequestListener implements NetworkRequest.NetworkRequestListener<JSONObject> {
        private Context context;
        private LocationInfoCallback callback;

        LocationInfoRequestListener(@NonNull Context context, LocationInfoCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, JSONObject jsonObject) {
            // With a null callback the parsed response is simply discarded.
            if (callback != null) {
                LocationInfo locationInfo = LocationInfoUtils.getLocationInfo(jsonObject);
                callback.onResult(200, null, locationInfo);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception exception) {
            if (callback != null) {
                // Only a VolleyError can be decoded. Any other exception, a null Response or a
                // Response without an error falls through to the 500 result below.
                if (exception != null && exception instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(context, (VolleyError) exception);
                    if (response != null) {
                        com.alradex.android.block.data.Error error = response.getError();
                        if (error != null) {
                            callback.onResult(error.getCode(), error.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }
}
