/*
 * Sends bookmark and unbookmark requests for one item of a data block and reports the outcome
 * through a callback with a status code, a message and a parsed result. Each public method wraps
 * the caller's callback in a listener, has DataBlockUtils build the JSON request, and adds it to
 * the NetworkManager instance for the context. Success reports HTTP 200 with the parsed body. A
 * failure reports the server's error code and message when they can be read, and otherwise 500
 * with a localized unknown-error text.
 */
package com.alradex.android.service.bookmark;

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

public class DataItemBookmarkHelper {
    /**
     * Success passes code 200 and a null message; failure always passes a null bookmark.
     */
    public interface DataItemBookmarkCallback {
        void onResult(int code, String message, Bookmark bookmark);
    }

    /**
     * The callback may be null; the request is still sent and its outcome is dropped.
     */
    public static void bookmark(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId,
                                @Nullable DataItemBookmarkCallback callback) {

        BookmarkCallbackListener listener = new BookmarkCallbackListener(context, callback);

        NetworkRequest<JSONObject> request = DataBlockUtils.createBookmarkRequest(context, dataBlockId, dataId, listener);

        NetworkManager.getInstance(context).add(request);
    }

    public static void unBookmark(@NonNull Context context, @NonNull String dataBlockId, @NonNull String dataId,
                                  @Nullable DataItemBookmarkCallback callback) {

        BookmarkCallbackListener listener = new BookmarkCallbackListener(context, callback);

        NetworkRequest<JSONObject> request = DataBlockUtils.createUnBookmarkRequest(context, dataBlockId, dataId, listener);

        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Keeps a reference to the context until this listener is released, because failures need it
     * to read error bodies and load the fallback string.
     */
    private static class BookmarkCallbackListener implements NetworkRequest.NetworkRequestListener<JSONObject> {

        private Context context;
        private DataItemBookmarkCallback callback;

        BookmarkCallbackListener(Context context, DataItemBookmarkCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, JSONObject response) {
            handleResult(method, url, response);
        }

        public void handleResult(int method, String url, JSONObject response) {
            if (callback != null) {
                // The code is 200 whatever the body holds; turning the body into a Bookmark is
                // left to DataBlockUtils.getBookmark.
                callback.onResult(HttpURLConnection.HTTP_OK, null, DataBlockUtils.getBookmark(response));
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                // Only a VolleyError is handed to ResponseHandler; a null error, any other
                // exception, a null Response or a missing error object all fall through to the 500
                // fallback.
                if (error != null && error instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(context, (VolleyError) error);

                    if (response != null) {
                        com.alradex.android.block.data.Error errorDetail = response.getError();

                        if (errorDetail != null) {
                            callback.onResult(errorDetail.getCode(), errorDetail.getMessage(), null);
                            // The return stops the fallback below from calling the callback a
                            // second time.
                            return;
                        }
                    }
                }

                // For example, an IOException passed in here reports 500 with the unknown_error
                // string.
                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Same flow as BookmarkCallbackListener, but the success body is parsed with
     * getLikeItemListData into FollowerData for a BookmarkItemListCallback.
     */
    private static class BookmarkItemListListener implements NetworkRequest.NetworkRequestListener<JSONObject> {

        private Context context;
        private BookmarkItemListCallback callback;

        BookmarkItemListListener(Context context, BookmarkItemListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, JSONObject response) {
            handleResult(method, url, response);
        }

        public void handleResult(int method, String url, JSONObject response) {
            if (callback != null) {
                callback.onResult(HttpURLConnection.HTTP_OK, null, DataBlockUtils.getLikeItemListData(response));
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                if (error != null && error instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(context, (VolleyError) error);

                    if (response != null) {
                        com.alradex.android.block.data.Error errorDetail = response.getError();

                        if (errorDetail != null) {
                            callback.onResult(errorDetail.getCode(), errorDetail.getMessage(), null);
                            return;
                        }
                    }
                }

                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Code and message follow the same rules as the bookmark callback; data is null on failure.
     */
    public interface BookmarkItemListCallback {
        void onResult(int code, String message, FollowerData data);
    }
}
