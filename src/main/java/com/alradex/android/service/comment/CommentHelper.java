/*
 * Sends the comment network calls (fetching a page, deleting, posting and editing) and turns each
 * reply into one CommentCallback result. Every public method builds its request through
 * CommentUtils, attaches a new CommentResponseListener that holds the context and callback, and
 * enqueues the request on the NetworkManager singleton. The call therefore returns before any
 * reply arrives. The listener reports success with a fixed code of 200 and parsed CommentData, or
 * failure with a code and message and no data.
 */
package com.alradex.android.service.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.CommentUtils;

import org.json.JSONObject;

public class CommentHelper {

    /**
     * page and itemsPerPage are handed unchanged to CommentUtils, which builds the request.
     */
    public static void get(Context context, String dataBlockId, String dataId, int itemsPerPage,
                           int page, CommentCallback callback) {
        NetworkRequest<JSONObject> request = CommentUtils.createGetCommentsRequest(context, dataBlockId,
                dataId, itemsPerPage, page, new CommentResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    public static void delete(@NonNull Context context, int id, @Nullable CommentCallback callback) {
        NetworkRequest<JSONObject> request = CommentUtils.createDeleteRequest(context, id,
                new CommentResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    public static void post(@NonNull Context context, String dataBlockId, String dataId, @NonNull String comment,
                            @Nullable CommentCallback callback) {
        NetworkRequest<JSONObject> request = CommentUtils.createPostRequest(context, dataBlockId, dataId, comment,
                new CommentResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    public static void edit(@NonNull Context context, int id, @NonNull String comment,
                            @Nullable CommentCallback callback) {
        NetworkRequest<JSONObject> request = CommentUtils.createEditRequest(context, id, comment,
                new CommentResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    private static class CommentResponseListener implements NetworkRequest.NetworkRequestListener {

        private Context context;

        private CommentCallback callback;

        CommentResponseListener(Context context, CommentCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, Object response) {
            // Assumes the reply body is a JSONObject; any other type throws ClassCastException
            // here.
            handleResponse(method, url, (JSONObject) response);
        }

        public void handleResponse(int method, String url, JSONObject response) {
            if (callback != null) {
                // The status is always 200 here and is not read from the reply; the message is
                // null and the data comes from parsing the JSON body.
                callback.onResult(200, null, CommentUtils.getCommentData(response));
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                // The server's own error code and message are used only when the error is a
                // VolleyError whose body yields a Response with an inner Error. Every other case,
                // including a null or non-Volley error, falls through to 500 with the localized
                // unknown-error text.
                if (error != null && error instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (response != null) {
                        com.alradex.android.block.data.Error innerError = response.getError();
                        if (innerError != null) {
                            callback.onResult(innerError.getCode(), innerError.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(500,
                        context.getString(R.string.unknown_error), null);
            }
        }
    }

    public interface CommentCallback {
        void onResult(int statusCode, String message, CommentData commentData);
    }
}
