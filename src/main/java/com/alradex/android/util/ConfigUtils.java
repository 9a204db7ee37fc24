/*
 * Fetches the app configuration. createGetRequest builds a GET on "<base>/config" that carries the
 * given User-Agent header, and getConfig turns the response's "data" object into a Config through
 * Gson. The class keeps no state, and each request is built fresh per call.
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
import com.alradex.android.service.config.Config;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {
    /**
     * Returns null, after logging, when "data" is missing or is not an object, because
     * getJSONObject then throws JSONException.
     */
    public static Config getConfig(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), Config.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    public static NetworkRequest<JSONObject> createGetRequest(@NonNull final Context context,
                                                               @NonNull final String userAgent,
                                                               @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = String.format("%s/%s", Utils.getBaseUrl(context), "config");

        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        // The caller's userAgent is sent as the User-Agent header of this request only.
        networkInfo.putHeader("User-Agent", userAgent);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, networkInfo);
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }
}
