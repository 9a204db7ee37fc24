/*
 * Sends like, unlike and liked-items requests for data items and turns each server reply into one
 * callback call. Each public method has DataBlockUtils build a JSON request around a listener that
 * holds the caller's context and callback, queues it on the NetworkManager for that context, and
 * returns at once. On success the listener parses the JSON into a Like or FollowerData and reports
 * HTTP 200 with a null message. On failure it reports the server's error code and message when
 * they can be read, otherwise HTTP 500 with the localized unknown-error text. A null callback
 * means the reply is dropped.
 */
package com.alradex.android.service.favorite;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.service.social.FollowerData;
import com.alradex.android.util.DataBlockUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DataItemLikeHelper {
    /**
     * On success status is HTTP_OK, errorMessage is null and like holds the parsed reply; on any
     * failure like is null.
     */
    public interface DataItemLikeCallback {
        void onResult(int status, String errorMessage, Like like);
    }

    /**
     * Returns nothing, so the queued request is not handed back to the caller; the only result
     * path is the callback.
     */
    public static void like(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId,
                            @Nullable DataItemLikeCallback callback) {
        NetworkRequest<JSONObject> request = DataBlockUtils.createLikeRequest(
                context, dataBlockId, dataId, new LikeResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Same flow as like; only the request builder differs, and the shared LikeResponseListener
     * also parses this reply into a Like.
     */
    public static void unlike(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId,
                            @Nullable DataItemLikeCallback callback) {
        NetworkRequest<JSONObject> request = DataBlockUtils.createUnlikeRequest(
                context, dataBlockId, dataId, new LikeResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * On success data is whatever DataBlockUtils.getLikeItemListData builds from the reply; on
     * failure it is null.
     */
    public interface FavoriteItemListCallback {
        void onResult(int status, String errorMessage, FollowerData data);
    }

    /**
     * The list flag is passed to DataBlockUtils.createGetLikeItemsRequest unchanged.
     */
    public static void getLikeItems(@NonNull Context context, int userId, boolean list,
                                       @Nullable FavoriteItemListCallback callback) {
        NetworkRequest<JSONObject> request =
                DataBlockUtils.createGetLikeItemsRequest(context, userId, list, new FavoriteListResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Adapts NetworkRequest listener calls to a FavoriteItemListCallback; the context is kept for
     * error parsing and for looking up the fallback message.
     */
    private static class FavoriteListResponseListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private FavoriteItemListCallback callback;

        FavoriteListResponseListener(Context context, FavoriteItemListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, Object object) {
            // The cast assumes the request built by createGetLikeItemsRequest delivers a
            // JSONObject; any other type throws ClassCastException here.
            handleResponse(method, url, (JSONObject) object);
        }

        public void handleResponse(int method, String url, JSONObject object) {
            // With no callback the reply is not parsed at all.
            if (callback != null) {
                FollowerData followerData = DataBlockUtils.getLikeItemListData(object);
                callback.onResult(HttpURLConnection.HTTP_OK, null, followerData);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception e) {
            if (callback != null) {
                // Only a VolleyError is examined for a server error body; any other exception, or
                // null, goes straight to the generic 500 result.
                if (e != null && e instanceof VolleyError) {
                    com.alradex.android.block.data.Response response = ResponseHandler.getErrorResponse(
                            context, (VolleyError) e);
                    if (response != null) {
                        com.alradex.android.block.data.Error error = response.getError();
                        if (error != null) {
                            callback.onResult(error.getCode(), error.getMessage(), null);
                            // Returning here keeps the generic fallback below from firing too, so
                            // the callback runs exactly once.
                            return;
                        }
                    }
                }
                // For example, a Volley error whose body has no readable error object ends here
                // with HTTP_INTERNAL_ERROR and R.string.unknown_error.
                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Same shape as FavoriteListResponseListener, but a success reply is parsed into a Like with
     * DataBlockUtils.getLike.
     */
    private static class LikeResponseListener
            implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private DataItemLikeCallback callback;

        @Override
        public void onResponse(int method, String url, Object object) {
            handleResponse(method, url, (JSONObject) object);
        }

        LikeResponseListener(Context context, DataItemLikeCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void handleResponse(int method, String url, JSONObject object) {
            if (callback != null) {
                // Success is always reported as HTTP_OK, since this path receives no status; like
                // is whatever getLike returns.
                Like like = DataBlockUtils.getLike(object);
                callback.onResult(HttpURLConnection.HTTP_OK, null, like);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception e) {
            if (callback != null) {
                // Non-Volley or null exceptions skip error parsing and end in the 500 fallback.
                if (e != null && e instanceof VolleyError) {
                    com.alradex.android.block.data.Response response = ResponseHandler.getErrorResponse(
                            context, (VolleyError) e);
                    if (response != null) {
                        com.alradex.android.block.data.Error error = response.getError();
                        if (error != null) {
                            callback.onResult(error.getCode(), error.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        context.getString(R.string.unknown_error), null);
            }
        }
    }
}
