/*
 * Multipart request that sends image files and a comma-separated list of URIs to exclude.
 */
package com.alradex.android.net;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ImageMultipartRequest extends BaseMultipartRequest {

    private final List<File> images;
    private final List<Uri> urlsToDelete;

    public ImageMultipartRequest(final int method, @NonNull final String url,
                                 final Response.ErrorListener errorListener,
                                 final Response.Listener<JSONObject> listener,
                                 final List<File> images,
                                 final List<Uri> urlsToDelete) {
        super(method, url, errorListener, listener);

        this.images = images;
        this.urlsToDelete = urlsToDelete;
    }

    @Override
    public void buildMultipartEntity() {
        // The image list must not be null. Each image becomes a binary part named after the file.
        for (File image : images) {
            addContentForFile(image.getName(), image);
        }

        // The text part is added only when at least one URI is present, so an empty list sends no
        // exclude field at all.
        if ((urlsToDelete != null) && (!urlsToDelete.isEmpty())) {
            // TextUtils.join uses each Uri's toString. Two URIs a and b produce the single value
            // "a,b" under the field exclude.
            addContentForText("exclude", TextUtils.join(",", urlsToDelete));
        }
    }
}
