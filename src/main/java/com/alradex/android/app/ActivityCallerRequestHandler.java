/*
 * Applies a filter value passed through an Intent to a DataBlock's network request and then runs
 * its query again. The value's type comes from the "__dataType" extra, the value from "__data" and
 * the field names from "__fields". When both a value and fields are present, they become the "fq"
 * and "fq_fields" query parameters.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.net.NetworkRequestInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ActivityCallerRequestHandler {
    public static void handleRequestFilteredDataBlock(Intent intent, DataBlock dataBlock) {
        Serializable dataType = intent.getSerializableExtra("__dataType");
        Object data = null;

        // Only these six boxed classes are recognised; any other type, or a missing one, leaves
        // data null and adds no filter. Numeric and boolean values fall back to 0 or false when
        // the "__data" extra itself is absent.
        if (String.class.equals(dataType)) {
            data = intent.getStringExtra("__data");
        } else if (Boolean.class.equals(dataType)) {
            data = intent.getBooleanExtra("__data", false);
        } else if (Double.class.equals(dataType)) {
            data = intent.getDoubleExtra("__data", 0d);
        } else if (Float.class.equals(dataType)) {
            data = intent.getFloatExtra("__data", 0f);
        } else if (Long.class.equals(dataType)) {
            data = intent.getLongExtra("__data", 0L);
        } else if (Integer.class.equals(dataType)) {
            data = intent.getIntExtra("__data", 0);
        }

        List<String> fields = intent.getStringArrayListExtra("__fields");

        if (data != null && fields != null) {
            try {
                NetworkRequestInfo requestInfo = dataBlock.getNetworkRequestInfo();

                // The value is URL-encoded as UTF-8, so 3.5 gives "3.5" and "a b" gives "a+b".
                // Fields are joined with commas, so ["name","city"] gives "name,city".
                requestInfo.putQueryString(
                    "fq",
                    URLEncoder.encode(String.valueOf(data), "utf-8"));

                requestInfo.putQueryString(
                    "fq_fields",
                    TextUtils.join(",", fields.toArray(new String[fields.size()])));
            } catch (UnsupportedEncodingException e) {
                AlradexLog.e(e, "failed to send requested data field value.");
            }
        }

        dataBlock.resetNetworkRequestInfo();
        // The query runs whether or not a filter was added, using the query type that
        // DataBlockHelper picks for this block.
        dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
    }
}
