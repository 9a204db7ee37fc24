/*
 * Supports data-block items: it extracts numeric ids from block ids, builds the bookmark, like and
 * liked-items requests, and parses their responses. Bookmark and like each pair a public add and
 * remove method with one private builder. The builder sends a POST to add and a DELETE to remove
 * on the same "<base>/datablock/<blockId>/<dataId>/..." URL. The parsers read the "data" object
 * through Gson and return null when it is unusable.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.service.bookmark.Bookmark;
import com.alradex.android.service.favorite.Like;
import com.alradex.android.service.social.FollowerData;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBlockUtils {

    /**
     * Returns the last dash-separated segment if it consists only of digits, otherwise
     * defaultValue. For example, "news-42" gives "42", "123" gives "123", and "news" gives
     * defaultValue. The input "news-" also gives defaultValue, because its last segment is an
     * empty string.
     */
    public static String refineBlockId(@NonNull final String blockId, String defaultValue) {
        // TextUtils.split treats "-" as a regular expression and returns an empty array for an
        // empty string, so an empty blockId ends with defaultValue.
        final String [] splits = TextUtils.split(blockId, "-");
        if (splits != null && splits.length > 0) {
            final String trailingValue = splits[splits.length - 1];
            if (trailingValue.matches("^\\d+$")) {
                defaultValue = trailingValue;
            }
        }

        return defaultValue;
    }

    /**
     * Returns a Bookmark only when "data" has a "since" key. A response without that key yields
     * null, the same as a parse failure.
     */
    public static Bookmark getBookmark(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null && data.has("since")) {
                return new Gson().fromJson(data.toString(), Bookmark.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    public static NetworkRequest<JSONObject> createUnBookmarkRequest(@NonNull Context context,
                                                                     @NonNull final String dataBlockId,
                                                                     @NonNull final String dataId,
                                                                     @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        return buildBookmarkRequest(context, dataBlockId, dataId, false, listener);
    }

    public static NetworkRequest<JSONObject> createBookmarkRequest(@NonNull Context context,
                                                                   @NonNull final String dataBlockId,
                                                                   @NonNull final String dataId,
                                                                   @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        return buildBookmarkRequest(context, dataBlockId, dataId, true, listener);
    }

    /**
     * Shared by createBookmarkRequest and createUnBookmarkRequest. The flag only selects POST
     * (add) or DELETE (remove), and the URL is the same for both.
     */
    private static NetworkRequest<JSONObject> buildBookmarkRequest(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId, boolean bookmark, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener) {
        final String url = Utils.getBaseUrl(context) + "/" + String.format("datablock/%s/%s/bookmark", dataBlockId, dataId);
        final NetworkRequestInfo info = new NetworkRequestInfo(context, bookmark ? NetworkConstants.Http.Method.POST : NetworkConstants.Http.Method.DELETE, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, info);
        if (networkRequestListener != null) {
            request.addListener(networkRequestListener);
        }

        return request;
    }

    /**
     * Parses a liked-items response into a FollowerData. It returns null after logging when "data"
     * cannot be read as an object.
     */
    public static FollowerData getLikeItemListData(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), FollowerData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    /**
     * Like getBookmark, this requires a "since" key in "data" and otherwise returns null.
     */
    public static Like getLike(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null && data.has("since")) {
                return new Gson().fromJson(data.toString(), Like.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    public static NetworkRequest<JSONObject> createUnlikeRequest(@NonNull Context context,
                                                                     @NonNull final String dataBlockId,
                                                                     @NonNull final String dataId,
                                                                     @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        return buildLikeRequest(context, dataBlockId, dataId, false, listener);
    }

    public static NetworkRequest<JSONObject> createLikeRequest(@NonNull Context context,
                                                                   @NonNull final String dataBlockId,
                                                                   @NonNull final String dataId,
                                                                   @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        return buildLikeRequest(context, dataBlockId, dataId, true, listener);
    }

    /**
     * Mirrors buildBookmarkRequest against the ".../like" path. Passing true sends a POST to add
     * the like, and false sends a DELETE to remove it.
     */
    private static NetworkRequest<JSONObject> buildLikeRequest(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId, boolean like, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener) {
        final String url = Utils.getBaseUrl(context) + "/" + String.format("datablock/%s/%s/like", dataBlockId, dataId);
        final NetworkRequestInfo info = new NetworkRequestInfo(context, like ? NetworkConstants.Http.Method.POST : NetworkConstants.Http.Method.DELETE, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, info);
        if (networkRequestListener != null) {
            request.addListener(networkRequestListener);
        }

        return request;
    }

    /**
     * When full is true, this requests the whole liked-items list at "datablock/likeItems", and
     * when it is false, only "datablock/likeItems/count". Both pass the user as the query
     * parameter user_id, for example userId 5 gives user_id=5.
     */
    public static NetworkRequest<JSONObject> createGetLikeItemsRequest(@NonNull Context context, int userId, boolean full, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET,
                Utils.getBaseUrl(context) + "/" + (full ? "datablock/likeItems" : "datablock/likeItems/count"),
                null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        info.putQueryString("user_id", Integer.toString(userId));


        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, info);
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }
}
