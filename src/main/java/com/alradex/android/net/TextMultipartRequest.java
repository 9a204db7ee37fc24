/*
 * Keeps its own copy of the given multipart items and, when buildMultipartEntity is called, adds
 * each usable item as a text part through the base class's addContentForText.
 */
package com.alradex.android.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.alradex.android.block.data.MultipartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TextMultipartRequest extends BaseMultipartRequest {
    private final List<MultipartItem> multipartItems = new ArrayList<>();

    public TextMultipartRequest(int method, @NonNull String url,
                                Response.ErrorListener errorListener,
                                Response.Listener<JSONObject> listener,
                                List<MultipartItem> items) {
        super(method, url, errorListener, listener);

        // A null or empty list leaves the copy empty, so no parts are added; copying means later
        // adds or removes on the caller's list do not change this request.
        if (items != null && !items.isEmpty()) {
            this.multipartItems.addAll(items);
        }
    }

    @Override
    public void buildMultipartEntity() {
        for (MultipartItem item : multipartItems) {
            Object value = item.getValue();
            String name = item.getName();

            // Items with a null value or a null or empty name are skipped without error.
            if (value != null && !TextUtils.isEmpty(name)) {
                addContentForText(name, value);
            }
        }
    }
}
