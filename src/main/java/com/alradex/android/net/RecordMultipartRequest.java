/*
 * Builds a multipart form body for saving a record from a list of typed fields, adding one part
 * per field in list order. The list is copied at construction, and a null or empty list produces
 * no parts. Each field's type decides whether its value is sent as text or as a file, and whether
 * a fixed part name replaces an empty field name.
 */
package com.alradex.android.net;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.android.volley.Response;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.constants.DataBlockConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecordMultipartRequest extends BaseMultipartRequest {

    private final List<DataItemFieldInfo> fields = new ArrayList<>();

    /**
     * Fallback part names for NUMBER, BARCODE, VIDEO_URL, LOCATION and ADDRESS fields whose own
     * name is empty; NUMBER falls back to the text name.
     */
    private static final String TEXT_FIELD_NAME = "text";

    private static final String LOCATION_FIELD_NAME = "location";

    private static final String ADDRESS_FIELD_NAME = "address";

    private static final String VIDEO_URL_FIELD_NAME = "video_url";

    private static final String VOICE_RECORD_FIELD_NAME = "voice_record";

    private static final String BARCODE_FIELD_NAME = "barcode";

    public RecordMultipartRequest(final int method, @NonNull final String url,
                                  final Response.ErrorListener errorListener,
                                  final Response.Listener<JSONObject> responseListener,
                                  final List<DataItemFieldInfo> fields) {
        super(method, url, errorListener, responseListener);

        if (fields != null && !fields.isEmpty()) {
            this.fields.addAll(fields);
        }
    }

    @Override
    public void buildMultipartEntity() {
        for (DataItemFieldInfo field : fields) {
            addFieldContent(field);
        }
    }

    /**
     * A field with a null value adds no part at all, and field types not listed in the switch are
     * skipped too. Text, date, HTML, call and image-list fields pass name and value unchanged, so
     * an empty name stays empty for them.
     */
    private void addFieldContent(final DataItemFieldInfo field) {
        final Object value = field.getValue();
        if (value != null) {
            final String name = field.getName();

            switch (field.getFieldType()) {
                case DataBlockConstants.DataItemFieldType.TEXT:
                case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                    addContentForText(name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.NUMBER:
                    // Example: a NUMBER field with name "" and value 42 is sent as a part named
                    // "text" with value 42.
                    addContentForText(TextUtils.isEmpty(name) ? TEXT_FIELD_NAME : name, value);
                    break;

                // Image and file fields go to addContentForFile with their value exactly as given.
                case DataBlockConstants.DataItemFieldType.IMAGE:
                case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                    addContentForFile(name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.FILE:
                    addContentForFile(name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.BARCODE:
                    addContentForText(TextUtils.isEmpty(name) ? BARCODE_FIELD_NAME : name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.VIDEO_URL:
                    addContentForText(TextUtils.isEmpty(name) ? VIDEO_URL_FIELD_NAME : name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.LOCATION:
                    addContentForText(TextUtils.isEmpty(name) ? LOCATION_FIELD_NAME : name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.ADDRESS:
                    addContentForText(TextUtils.isEmpty(name) ? ADDRESS_FIELD_NAME : name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.VOICE_RECORD:
                    // A new voice recording is held as a "file:" URI string.
                    addContentForFile(name, value instanceof String && URLUtil.isFileUrl((String) value)
                            ? new File(Uri.parse((String) value).getPath()) : value);
                    break;

                case DataBlockConstants.DataItemFieldType.DATE:
                case DataBlockConstants.DataItemFieldType.HTML:
                    addContentForText(name, value);
                    break;

                case DataBlockConstants.DataItemFieldType.CALL:
                    addContentForText(name, value);
                    break;

                // Image lists are sent as text parts, not as files.
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                    addContentForText(name, value);
                    break;
            }
        }
    }

}
