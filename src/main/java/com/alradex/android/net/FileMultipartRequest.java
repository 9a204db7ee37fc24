/*
 * Multipart request that adds each listed file as a binary part, using the file's name as the
 * field name.
 */
package com.alradex.android.net;

import android.support.annotation.NonNull;

import com.android.volley.Response;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class FileMultipartRequest extends BaseMultipartRequest {

    private final List<File> files;

    public FileMultipartRequest(final int method, @NonNull final String url,
                                final Response.ErrorListener errorListener,
                                final Response.Listener<JSONObject> listener,
                                final List<File> files) {
        super(method, url, errorListener, listener);

        this.files = files;
    }

    @Override
    public void buildMultipartEntity() {
        // The list must not be null, or a NullPointerException is thrown when getBody first runs.
        // An empty list produces a body with no parts.
        for (File file : files) {
            addContentForFile(file.getName(), file);
        }
    }
}
