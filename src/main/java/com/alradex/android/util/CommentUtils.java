/*
 * Builds network requests for the comments API and parses comment payloads. Each create method
 * forms a URL under Utils.getBaseUrl, sets the default retry count, uses a JSON request for GET
 * and DELETE and a text multipart body for POST and PUT, attaches the listener if given, and
 * returns the request without starting it. getCommentData maps the response's "data" object to
 * CommentData with Gson.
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
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.service.comment.CommentData;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentUtils {

    public static CommentData getCommentData(@NonNull JSONObject obj) {
        try {
            // A missing or non-object "data" makes getJSONObject throw, so that case is logged and
            // returns null.
            JSONObject jsonObject = obj.getJSONObject("data");
            if (jsonObject != null) {
                return new Gson().fromJson(jsonObject.toString(), CommentData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }
        return null;
    }

    public static NetworkRequest<JSONObject> createDeleteRequest(@NonNull Context context, int commentPid,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // E.g. pid 42 gives "<base>/comments/42".
        String url = String.format("%s/%s/%s", Utils.getBaseUrl(context), "comments", commentPid);
        NetworkRequestInfo info = new NetworkRequestInfo(context,
                NetworkConstants.Http.Method.DELETE, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> deleteRequest = new JsonNetworkRequest(context, null, info);
        if (listener != null) {
            deleteRequest.addListener(listener);
        }

        return deleteRequest;
    }

    public static NetworkRequest<JSONObject> createGetCommentsRequest(@NonNull Context context, String datablockId,
                                                                    String dataId, int limit, int page,
                                                                    @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // E.g. datablock "b1", data "d7", limit 20, page 2 gives
        // "<base>/datablock/b1/d7/comments?per_page=20&page=2".
        String url = String.format("%s/%s?per_page=%s&page=%s", Utils.getBaseUrl(context),
                String.format("datablock/%s/%s/comments", datablockId, dataId), limit, page);
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        NetworkRequest<JSONObject> networkRequest = new JsonNetworkRequest(context, null, info);
        if (listener != null) {
            networkRequest.addListener(listener);
        }

        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createPostRequest(@NonNull Context context, String datablockId, String dataId,
                                                               @NonNull String comment,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String url = String.format("%s/%s", Utils.getBaseUrl(context),
                String.format("datablock/%s/%s/comments", datablockId, dataId));
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // Laid out as alternating names and values; the ids are sent in the body as well as in the
        // URL.
        final String[] keyValue = {"datablock_id", datablockId,
                "data_id", dataId, "content", comment};
        NetworkRequest<JSONObject> networkRequest = new TextMultipartNetworkRequest(context, info, NetworkUtils.createMultipartItemList(keyValue));
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createEditRequest(@NonNull Context context, int commentPid, @NonNull String comment,
                                                             @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Same URL as the delete request, sent as PUT with one "content" part.
        String url = String.format("%s/%s/%s", Utils.getBaseUrl(context), "comments", commentPid);
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> editRequest = new TextMultipartNetworkRequest(context, info,
                NetworkUtils.createMultipartItemList("content", comment));
        if (listener != null) {
            editRequest.addListener(listener);
        }

        return editRequest;
    }
}
