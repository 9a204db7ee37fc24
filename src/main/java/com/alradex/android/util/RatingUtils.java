/*
 * Builds the rating requests for one data item of a datablock. A paged list and a new rating use
 * the datablock path, while edit and delete use the rating id under the ratings path. GET and
 * DELETE go through NetworkUtils.createJsonRequest. POST and PUT are built by hand as text
 * multipart requests with the default retry count and an optional listener. getRatingData reads
 * the "data" object of a JSON reply into a RatingData with Gson.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.service.rating.RatingData;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builders and parser for ratings, in the shape of CommentUtils.
 */
public class RatingUtils {

    /**
     * Returns null when "data" is missing or is not an object.
     */
    public static RatingData getRatingData(@NonNull JSONObject obj) {
        try {
            // getJSONObject throws when "data" is missing or not an object, which lands in the
            // catch and gives null. A JsonSyntaxException from Gson is not caught.
            JSONObject jsonObject = obj.getJSONObject("data");
            if (jsonObject != null) {
                return new Gson().fromJson(jsonObject.toString(), RatingData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }
        return null;
    }

    /**
     * GET "<base>/datablock/<datablockId>/<dataId>/ratings?per_page=<limit>&page=<page>".
     */
    public static NetworkRequest<JSONObject> createGetRatingsRequest(@NonNull Context context, String datablockId,
                                                                   String dataId, int limit, int page,
                                                                   @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Ids are inserted as given, without URL encoding. For example, ids "7" and "12" with
        // limit 20 and page 2 give "<base>/datablock/7/12/ratings?per_page=20&page=2".
        String url = String.format("%s/%s?per_page=%s&page=%s", Utils.getBaseUrl(context),
                String.format("datablock/%s/%s/ratings", datablockId, dataId), limit, page);
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.GET, url, listener);
    }

    /**
     * DELETE "<base>/ratings/<ratingId>".
     */
    public static NetworkRequest<JSONObject> createDeleteRequest(@NonNull Context context, int ratingId,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // ratingId is an int, so 35 gives "<base>/ratings/35".
        String url = String.format("%s/%s/%s", Utils.getBaseUrl(context), "ratings", ratingId);
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.DELETE, url, listener);
    }

    /**
     * POST to the path of the GET request, multipart "datablock_id", "data_id", "rating",
     * "title", "description". A null title or description is not sent.
     */
    public static NetworkRequest<JSONObject> createPostRequest(@NonNull Context context, String datablockId, String dataId,
                                                               float rating, @Nullable String title, @Nullable String description,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Same path as createGetRatingsRequest, but without the paging query.
        String url = String.format("%s/%s", Utils.getBaseUrl(context),
                String.format("datablock/%s/%s/ratings", datablockId, dataId));
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // Pairs of name and value. The float rating is sent as its Java text, so 4f becomes "4.0"
        // and 3.5f becomes "3.5".
        final String[] keyValue = {"datablock_id", datablockId, "data_id", dataId,
                "rating", String.valueOf(rating), "title", title, "description", description};
        NetworkRequest<JSONObject> networkRequest = new TextMultipartNetworkRequest(context, info,
                NetworkUtils.createMultipartItemList(keyValue));
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    /**
     * PUT "<base>/ratings/<ratingId>", multipart "rating", "title", "description".
     */
    public static NetworkRequest<JSONObject> createEditRequest(@NonNull Context context, int ratingId, float rating,
                                                             @Nullable String title, @Nullable String description,
                                                             @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // The rating is addressed by id alone, so no datablock or data id is sent with an edit.
        String url = String.format("%s/%s/%s", Utils.getBaseUrl(context), "ratings", ratingId);
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // Name/value pairs go straight in as varargs. The rating text follows
        // String.valueOf(float), e.g. 2f gives "2.0".
        NetworkRequest<JSONObject> networkRequest = new TextMultipartNetworkRequest(context, info,
                NetworkUtils.createMultipartItemList("rating", String.valueOf(rating), "title", title,
                        "description", description));
        // The listener is optional; with null the request is returned without one.
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }
}
