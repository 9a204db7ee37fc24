/*
 * Turns image URLs into thumbnail URLs, checks image types, picks a Glide request manager, parses
 * image responses and builds the network requests for the image endpoints. Each request factory
 * forms a URL on Utils.getBaseUrl, wraps it in a NetworkRequestInfo with the default retry count,
 * builds a JSON or multipart request and attaches the optional listener. Upload factories first
 * turn content URIs into file paths with RealPathUtil and silently skip any URI that yields no
 * path. The parsers read the "data" member of a response and log and fall back on a JSON error
 * instead of throwing. isTypeOf backs getThumbnailUrl and is also public.
 */
package com.alradex.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.FileMultipartNetworkRequest;
import com.alradex.android.net.ImageMultipartNetworkRequest;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.service.image.ImageData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtils {
    /**
     * Retrieves the thumbnail url for the given original image url
     *
     * @param context context
     * @param originalImageUrl original image url
     *
     * @return thumbnail url for the given original image url, or the given url itself if it does
     * not start with the base url or is a png image
     */
    public static String getThumbnailUrl(@NonNull Context context, String originalImageUrl) {
        String imgUrl = originalImageUrl;
        // URLs that do not start with the base URL, including null, are returned unchanged.
        if (StringUtils.startsWith(originalImageUrl, Utils.getBaseUrl(context))) {
            boolean isGifImage = isTypeOf(context, imgUrl, "gif");
            if (isGifImage) {
                // if gif image, replace the file type from .gif to .png
                imgUrl = StringUtils.replace(imgUrl, "images/", "images/thumb/");
                // Every "gif" or "GIF" in the URL becomes "png", e.g. base/images/a.gif turns into
                // base/images/thumb/a.png.
                imgUrl = StringUtils.replacePattern(imgUrl, "GIF|gif", "png");
            } else if (!isTypeOf(context, imgUrl, "png")) {
                // Non-png images keep their extension and only gain the thumb folder; png URLs
                // fall through unchanged.
                imgUrl = StringUtils.replace(originalImageUrl, "images/", "images/thumb/");
            }
        }
        return imgUrl;
    }

    // get the Glide object to perform a request asynchronously from the currently active context.
    public static RequestManager getGlideRequestManager(Context context) {
        // Stays null when context is null, so callers must check the result.
        RequestManager glideRequestManager = null;

        if (context != null) {
            // An AlradexBaseActivity supplies its own manager; any other context falls back to the
            // application context, whose requests are not tied to that context's lifecycle.
            if (context instanceof AlradexBaseActivity) {
                AlradexBaseActivity baseActivity = (AlradexBaseActivity) context;
                glideRequestManager = baseActivity.getGlideRequestManager();
            } else {
                Context applicationContext = context.getApplicationContext();
                glideRequestManager = Glide.with(applicationContext);
            }
        }
        return glideRequestManager;
    }

    public static ImageData getImageData(@NonNull JSONObject response) {
        ImageData imageData = null;
        try {
            // getJSONObject throws when "data" is missing or not an object, which lands in the
            // catch and returns null.
            JSONObject element = response.getJSONObject("data");
            String json = null;
            if (element != null) {
                json = element.toString();
                Gson gson = new Gson();
                imageData = gson.fromJson(json, ImageData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }
        return imageData;
    }

    public static Map<String, String> getDataBlockImageData(@NonNull JSONObject response) {
        Map<String, String> dictionary = new HashMap<>();
        try {
            // Every object in the array is merged into one map; if a JSON error happens partway,
            // the entries read so far are still returned.
            JSONArray dataArray = response.getJSONArray("data");
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject element = dataArray.getJSONObject(i);
                    if (element != null) {
                        Iterator<String> iter = element.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // getString also turns non-string values into strings.
                            String value = element.getString(key);
                            // A key seen again in a later element overwrites the earlier value,
                            // e.g. {"a":"1"} then {"a":"2"} leaves "a" mapped to "2".
                            dictionary.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }
        return dictionary;
    }


    public static NetworkRequest<JSONObject> createGetRequest(@NonNull Context context,
                                                              @NonNull String imageRefId,
                                                              @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String urlToPerform = String.format("%s/%s/%s", Utils.getBaseUrl(context), "images", imageRefId);
        // method 0: GET
        NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, urlToPerform, null, null);
        // GET, DELETE, POST and PUT requests here all use the same default retry count.
        networkRequestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> networkRequest = new JsonNetworkRequest(context, null, networkRequestInfo);

        // Without a listener the request is returned with none attached.
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createPostRequest(@NonNull Context context,
                                                               @NonNull List<Uri> imageUrisToAdd,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        List<File> files = new ArrayList<>();
        // URIs that resolve to no path are dropped, e.g. three URIs with one unresolvable give two
        // files, and the request can carry none.
        for (Uri uri : imageUrisToAdd) {
            String filePath = RealPathUtil.getPathFromUri(context, uri);
            if (!TextUtils.isEmpty(filePath)) {
                File f = new File(filePath);
                files.add(f);
            }
        }

        String urlToPerform = String.format("%s/%s", Utils.getBaseUrl(context), "images");
        // method 1: POST
        NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, urlToPerform, null, null);
        networkRequestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        // The null last argument means no image references are sent for deletion, unlike the PUT
        // built in createUpdateRequest.
        NetworkRequest<JSONObject> networkRequest = new ImageMultipartNetworkRequest(context, networkRequestInfo, files, null);

        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createDeleteRequest(@NonNull Context context,
                                                                 @NonNull String imageRefId,
                                                                 @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String urlToPerform = String.format("%s/%s/%s", Utils.getBaseUrl(context), "images", imageRefId);
        // method 3: DELETE
        NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.DELETE, urlToPerform, null, null);
        networkRequestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> networkRequest = new JsonNetworkRequest(context, null, networkRequestInfo);

        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createUpdateRequest(@NonNull Context context,
                                                                 @NonNull String imageRefId,
                                                                 @Nullable List<Uri> imageUrisToAdd,
                                                                 @Nullable List<Uri> imageRefsToDelete,
                                                                 @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        List<File> files = new ArrayList<>();
        // Either list may be null; a null add list gives an empty file list and the delete list is
        // passed on as given.
        if(imageUrisToAdd != null) {
            for (Uri uri : imageUrisToAdd) {
                String filePath = RealPathUtil.getPathFromUri(context, uri);
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    files.add(f);
                }
            }
        }

        String urlToPerform = String.format("%s/%s/%s", Utils.getBaseUrl(context), "images", imageRefId);
        // method 2: PUT
        NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, urlToPerform, null, null);
        networkRequestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        // One PUT carries both the new files and the references of images to remove.
        NetworkRequest<JSONObject> networkRequest = new ImageMultipartNetworkRequest(context, networkRequestInfo, files, imageRefsToDelete);

        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static NetworkRequest<JSONObject> createPostDataBlockImageRequest(@NonNull Context context,
                                                               @NonNull String dataBlockId,
                                                               @NonNull List<Uri> imageUrisToAdd,
                                                               @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        List<File> files = new ArrayList<>();
        for (Uri uri : imageUrisToAdd) {
            String filePath = RealPathUtil.getPathFromUri(context, uri);
            if (!TextUtils.isEmpty(filePath)) {
                File f = new File(filePath);
                files.add(f);
            }
        }

        // Builds base/datablock/id/image, e.g. id 7 gives base/datablock/7/image.
        String urlToPerform = String.format("datablock/%s/image", dataBlockId);
        urlToPerform = Utils.getBaseUrl(context) + "/" + urlToPerform;
        // method 1: POST
        NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, urlToPerform, null, null);
        networkRequestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        // Uses the plain file multipart request instead of the image multipart one used for the
        // image endpoints.
        NetworkRequest<JSONObject> networkRequest = new FileMultipartNetworkRequest(context, networkRequestInfo, files);

        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    /**
     * Only network URLs get the extension check; a failed match there still falls through to the
     * MIME type check.
     */
    public static boolean isTypeOf(@NonNull Context context, @NonNull String imageUrl, @NonNull String fileType) {
        // check by extension
        if (URLUtil.isNetworkUrl(imageUrl)) {
            // URL is pointing to a web resource
            String extension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
            // The extension comparison ignores case, so "GIF" matches "gif".
            if (!StringUtils.isEmpty(extension) && StringUtils.equalsIgnoreCase(extension, fileType)) {
                return true;
            }
        }

        // if extension is not available, check by mime type
        Uri uri = Uri.parse(imageUrl);
        // For URLs the content resolver does not know, getType returns null and the method returns
        // false.
        ContentResolver cR = context.getContentResolver();
        String mime = cR.getType(uri);
        if (!StringUtils.isEmpty(mime)) {
            // The MIME type is mapped back to an extension and compared the same way, so a content
            // URI with no extension in its path can still match.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            return (!StringUtils.isEmpty(extension) && StringUtils.equalsIgnoreCase(extension, fileType));
        }

        return false;
    }

    public static Uri createUriForImageResource(@NonNull Context context, int imageId) {
        // Builds an android.resource URI from the package name and the numeric resource id.
        return Uri.parse(String.format("android.resource://%s/%s", context.getPackageName(), imageId));
    }
}
