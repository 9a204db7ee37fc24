/*
 * Reads a location record out of a JSON response and builds the GET request that fetches one for a
 * data block. getLocationInfo maps the "data" object onto LocationInfo with Gson and returns null
 * when parsing fails. createGetRequest builds the URL from the base URL and the block id, and it
 * adds the pipeline id as a query parameter. It then returns the request with the listener
 * attached when one is given.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.service.location.LocationInfo;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfoUtils {
    @Nullable
    public static LocationInfo getLocationInfo(@NonNull final JSONObject jsonObject) {
        try {
            // getJSONObject throws rather than returning null when "data" is missing or is not an
            // object, so that case lands in the catch and yields null.
            JSONObject data = jsonObject.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), LocationInfo.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    @NonNull
    public static NetworkRequest<JSONObject> createGetRequest(@NonNull final Context context,
            @NonNull final String blockId, @NonNull final String pipelineId,
            @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = Utils.getBaseUrl(context);
        // A base B and block b1 give B/datablock/b1/location, and pipeline_id is added below as a
        // query parameter.
        final String getUrl = String.format("%s/%s", url, String.format("datablock/%s/location",
                blockId));

        // method 0: GET
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, getUrl, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        info.putQueryString("pipeline_id", pipelineId);

        NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, info);
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }
}
