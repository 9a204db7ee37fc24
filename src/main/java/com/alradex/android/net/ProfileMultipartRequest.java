/*
 * Builds the multipart body for a profile update from name/value items that are copied at
 * construction, so later changes to the caller's list do not reach the request; a null or empty
 * list gives no parts.
 */
package com.alradex.android.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.alradex.android.block.data.MultipartItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ProfileMultipartRequest extends BaseMultipartRequest {

    private final List<MultipartItem> items = new ArrayList<>();

    public ProfileMultipartRequest(final int method, @NonNull final String url,
                                   final Response.ErrorListener errorListener,
                                   final Response.Listener<JSONObject> responseListener,
                                   final List<MultipartItem> items) {
        super(method, url, errorListener, responseListener);

        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }
    }

    /**
     * Items with an empty name are skipped. An item named "photo", matched ignoring case, becomes
     * a file part only when its value is a File and is otherwise sent as empty text. All other
     * items go as text, with null sent as "".
     */
    @Override
    public void buildMultipartEntity() {
        for (final MultipartItem item : items) {
            Object value = item.getValue();
            final String name = item.getName();

            if (TextUtils.isEmpty(name)) {
                continue;
            }

            if (StringUtils.equalsIgnoreCase(item.getName(), "photo")) {
                if (value != null && value instanceof File) {
                    addContentForFile(name, value);
                } else {
                    addContentForText(name, "");
                }
            } else {
                addContentForText(name, value != null ? value : "");
            }
        }
    }

}
