/*
 * Wraps image server calls into static methods: fetch by key, upload, delete, update and an upload
 * tied to a data block. Each builds a JSON request with ImageUtils, queues it on the
 * NetworkManager for the context, and returns the queued request. Replies arrive through one of
 * two listeners: ImageResponseListener parses an ImageData for the key-based calls and uploads,
 * and DataBlockImageResponseListener parses a string-to-string map for data-block uploads. Both
 * report HTTP 200 with the parsed result on success, and on failure the server's error code and
 * message when they can be read, else HTTP 500 with the localized unknown-error text. A null
 * callback drops the reply.
 */
package com.alradex.android.service.image;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.ImageUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ImageHelper {
    /**
     * On success status is HTTP_OK with imageData parsed; on failure imageData is null and
     * errorMessage set.
     */
    public interface ImageCallback {
        void onResult(int status, String errorMessage, ImageData imageData);
    }

    /**
     * urls is the map built by ImageUtils.getDataBlockImageData on success, and null on failure.
     */
    public interface DataBlockImageCallback {
        void onResult(int status, String errorMessage, Map<String, String> urls);
    }

    /**
     * The returned request is already queued; returning it only lets the caller keep a reference
     * to the request in flight.
     */
    public static NetworkRequest get(final Context context, final String key,
                                     final ImageCallback callback) {
        NetworkRequest<JSONObject> request = ImageUtils.createGetRequest(
                context, key, new ImageResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
        return request;
    }

    /**
     * The Uri list goes to createPostRequest unchanged, and the reply is parsed into ImageData
     * just as for get.
     */
    public static NetworkRequest upload(@NonNull final Context context,
                                        @NonNull List<Uri> uris,
                                        @Nullable final ImageCallback callback) {
        NetworkRequest<JSONObject> request = ImageUtils.createPostRequest(
                context,  uris, new ImageResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
        return request;
    }

    /**
     * The delete reply also goes through ImageResponseListener, so the callback gets whatever
     * getImageData builds from it.
     */
    public static NetworkRequest delete(@NonNull final Context context,
                                        @NonNull final String key,
                                        @Nullable final ImageCallback callback) {
        NetworkRequest<JSONObject> request = ImageUtils.createDeleteRequest(
                context, key, new ImageResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
        return request;
    }

    /**
     * Both lists may be null and are passed unchanged to createUpdateRequest; urlsToDelete holds
     * Uri values, not strings.
     */
    public static NetworkRequest update(@NonNull final Context context,
                                        @NonNull final String key,
                                        @Nullable List<Uri> imageUrisToAdd,
                                        @Nullable List<Uri> urlsToDelete,
                                        @Nullable final ImageCallback callback) {
        NetworkRequest<JSONObject> request = ImageUtils.createUpdateRequest(
                context, key, imageUrisToAdd, urlsToDelete, new ImageResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
        return request;
    }

    /**
     * Unlike upload, the reply is handled by DataBlockImageResponseListener, so the callback gets
     * a URL map rather than ImageData.
     */
    public static NetworkRequest uploadForDataBlock(@NonNull final Context context,
                                                        @NonNull final String dataBlockId,
                                                        @NonNull List<Uri> uris,
                                                        @Nullable final DataBlockImageCallback callback) {
        NetworkRequest<JSONObject> request = ImageUtils.createPostDataBlockImageRequest(
                context,  dataBlockId, uris, new DataBlockImageResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
        return request;
    }

    /**
     * Adapts NetworkRequest listener calls to a DataBlockImageCallback; the context serves error
     * parsing and the fallback message lookup.
     */
    private static class DataBlockImageResponseListener
            implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private DataBlockImageCallback callback;

        @Override
        public void onResponse(int method, String url, Object object) {
            // Assumes the data-block upload request delivers a JSONObject; any other type throws
            // ClassCastException.
            handleResponse(method, url, (JSONObject) object);
        }

        private DataBlockImageResponseListener(Context context, DataBlockImageCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void handleResponse(int method, String url, JSONObject object) {
            // With no callback the reply is not parsed.
            if (callback != null) {
                Map<String, String> imageData = ImageUtils.getDataBlockImageData(object);
                callback.onResult(HttpURLConnection.HTTP_OK, null, imageData);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception e) {
            if (callback != null) {
                // Only a VolleyError can carry a parseable server error; anything else falls to
                // the 500 result.
                if (e != null && e instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(
                            context, (VolleyError) e);
                    if (response != null) {
                        com.alradex.android.block.data.Error error = response.getError();
                        if (error != null) {
                            callback.onResult(error.getCode(), error.getMessage(), null);
                            // Returning keeps the fallback below from firing too, so the callback
                            // runs once per failure.
                            return;
                        }
                    }
                }
                // Reached when there is no VolleyError, no parsed Response, or a Response without
                // an Error.
                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Shared by get, upload, delete and update; parses every success reply into ImageData.
     */
    private static class ImageResponseListener
            implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private ImageCallback callback;

        @Override
        public void onResponse(int method, String url, Object object) {
            // The cast relies on each ImageUtils request builder delivering a JSONObject.
            handleResponse(method, url, (JSONObject) object);
        }

        private ImageResponseListener(Context context, ImageCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void handleResponse(int method, String url, JSONObject object) {
            if (callback != null) {
                ImageData imageData = ImageUtils.getImageData(object);
                // Success is always reported as HTTP_OK, since this path receives no status code.
                callback.onResult(HttpURLConnection.HTTP_OK, null, imageData);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception e) {
            if (callback != null) {
                // Same error handling as DataBlockImageResponseListener: the server's code and
                // message if present, otherwise the generic 500.
                if (e != null && e instanceof VolleyError) {
                    Response response = ResponseHandler.getErrorResponse(
                            context, (VolleyError) e);
                    if (response != null) {
                        com.alradex.android.block.data.Error error = response.getError();
                        if (error != null) {
                            callback.onResult(error.getCode(), error.getMessage(), null);
                            return;
                        }
                    }
                }
                // The fallback message comes from R.string.unknown_error, resolved through the
                // stored context.
                callback.onResult(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        context.getString(R.string.unknown_error), null);
            }
        }
    }
}
