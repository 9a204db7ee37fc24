/*
 * Configures a JsonListDataBlock that loads DataItemFieldInfo entries for one data block from that
 * block's fields URL. The UI block id is sent as the single extra parameter, uiblock_id.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.util.DataBlockUtils;
import com.alradex.android.util.Utils;

import java.util.Collections;

/**
 * Helper class for {@link JsonListDataBlock} to load the fields of records.
 */
public class RecordFieldsDataBlock extends JsonListDataBlock {

    /**
     * Construct RecordFieldsDataBlock object.
     *
     * @param context       Context object
     */
    public RecordFieldsDataBlock(@NonNull Context context,
                                 @NonNull String dataBlockId,
                                 @NonNull String uiBlockId) {
        // Collections.singletonMap is immutable. The UI block id goes through
        // DataBlockUtils.refineBlockId with "-1" as its second argument.
        super(context, dataBlockId, DataItemFieldInfo.class, null, null,
                Collections.singletonMap("uiblock_id",
                        DataBlockUtils.refineBlockId(uiBlockId, "-1")),
                buildFieldsUrl(context, dataBlockId), null, true, null);
    }

    private static String buildFieldsUrl(@NonNull Context context, @NonNull String dataBlockId) {
        // For example, a base URL "B" and data block id "42" give "B/datablock/42/fields".
        return String.format("%s/%s/%s/fields", Utils.getBaseUrl(context),
                "datablock", dataBlockId);
    }
}
