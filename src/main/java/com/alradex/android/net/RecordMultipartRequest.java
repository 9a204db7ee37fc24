package com.alradex.android.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.alradex.android.block.data.DataItemFieldInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Multipart body built from record fields; the field type picks a text or file part and, for some
 * types, a default part name.
 */
public class RecordMultipartRequest extends BaseMultipartRequest {

    private final List<DataItemFieldInfo> fields = new ArrayList<>();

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
     * Fields with a null value, and types not listed below, add no part at all.
     */
    private void addFieldContent(final DataItemFieldInfo field) {
        final Object value = field.getValue();
        if (value != null) {
            final String name = field.getName();

            switch (field.getFieldType()) {
                case 0:
                case 61441:
                case 61442:
                    addContentForText(name, value);
                    break;

                case 1:
                    // Types 1, 5, 6, 7 and 8 fall back to a fixed part name when the field has
                    // none; other types use the name as given, even when empty.
                    addContentForText(TextUtils.isEmpty(name) ? TEXT_FIELD_NAME : name, value);
                    break;

                case 2:
                case 61953:
                    // Types 2, 3, 9 and 61953 become file parts; every other listed type is text.
                    addContentForFile(name, value);
                    break;

                case 3:
                    addContentForFile(name, value);
                    break;

                case 5:
                    addContentForText(TextUtils.isEmpty(name) ? BARCODE_FIELD_NAME : name, value);
                    break;

                case 6:
                    addContentForText(TextUtils.isEmpty(name) ? VIDEO_URL_FIELD_NAME : name, value);
                    break;

                case 7:
                    addContentForText(TextUtils.isEmpty(name) ? LOCATION_FIELD_NAME : name, value);
                    break;

                case 8:
                    addContentForText(TextUtils.isEmpty(name) ? ADDRESS_FIELD_NAME : name, value);
                    break;

                case 9:
                    addContentForFile(name, value);
                    break;

                case 11:
                case 19:
                    addContentForText(name, value);
                    break;

                case 30:
                    addContentForText(name, value);
                    break;

                case 61954:
                case 61955:
                    addContentForText(name, value);
                    break;
            }
        }
    }

}
