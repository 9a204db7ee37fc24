/*
 * Static helpers shared by data blocks: building keys and generated ids, filtering model lists by
 * text, choosing a query type from attached UI blocks, pulling a single model out of a block's
 * data, building a plain-text share intent, and forming the default request URL. Models are read
 * through BaseModel, so filtering and sharing rely on its reflective get and its text slots.
 * createShareIntent uses getItem to find the model to share. createRecordDataBlock draws its id
 * from generateDataBlockId.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.block.data.dataitem.DataItemDataBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.block.ui.UiBlockGroup;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class DataBlockHelper {

    /**
     * One counter for the whole process, so each generateDataBlockId call gets a new number.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * For example, blockId "news" with pipelineId "p1" gives "news_p1", while a null or empty
     * pipeline id gives just "news".
     */
    public static String createKey(@NonNull String blockId, @Nullable String pipelineId) {
        if (!TextUtils.isEmpty(pipelineId)) {
            return String.format("%s_%s", blockId, pipelineId);
        }
        return blockId;
    }

    public static DataItemDataBlock createRecordDataBlock(@NonNull Context context,
                                                          @Nullable final DataItemFieldInfo... fields) {
        // Each call takes a freshly generated id, so every record block created here has a
        // distinct id.
        return new DataItemDataBlock.Builder(context, DataBlockHelper.generateDataBlockId())
                .fields(fields)
                .build();
    }

    /**
     * Always returns a new list, which is empty for a null or empty input. Matching is
     * case-insensitive through containsIgnoreCase.
     */
    public static List<BaseModel> filter(@Nullable List<BaseModel> itemList,
                                         @NonNull String query,
                                         @Nullable List<String> fieldNameList) {
        List<BaseModel> foundList = new ArrayList<>();
        if (itemList != null && !itemList.isEmpty()) {
            String filterText = query.toLowerCase();

            for (BaseModel baseModel : itemList) {
                // With field names, a model is kept if any named public String field contains the
                // query; the break ensures it is added only once.
                if (fieldNameList != null && !fieldNameList.isEmpty()) {
                    for (String fieldName : fieldNameList) {
                        if (TextUtils.isEmpty(fieldName)) {
                            continue;
                        }

                        Object value = baseModel.get(fieldName);
                        // Non-String values such as numbers never match.
                        if (value != null && value instanceof String) {
                            String fieldValue = (String) value;
                            if (StringUtils.containsIgnoreCase(fieldValue, filterText)) {
                                foundList.add(baseModel);
                                break;
                            }
                        }
                    }
                } else {
                    // For example, a model with empty searchable text and text1 but text2 "Apple"
                    // matches "app". text3 is never tested once text2 has been chosen, and a model
                    // with all four texts empty is skipped.
                    String fieldValue;
                    if (!TextUtils.isEmpty(baseModel.getSearchableText())) {
                        fieldValue = baseModel.getSearchableText();
                    } else if (!TextUtils.isEmpty(baseModel.getText1())) {
                        fieldValue = baseModel.getText1();
                    } else if (!TextUtils.isEmpty(baseModel.getText2())) {
                        fieldValue = baseModel.getText2();
                    } else if (!TextUtils.isEmpty(baseModel.getText3())) {
                        fieldValue = baseModel.getText3();
                    } else {
                        continue;
                    }

                    if (StringUtils.containsIgnoreCase(fieldValue, filterText)) {
                        foundList.add(baseModel);
                    }
                }
            }
        }
        return foundList;
    }

    /**
     * Takes the query type of the first attached UiBlockGroup that supports lists; if there is
     * none, returns QUERY_TYPE_LOAD.
     */
    public static int getQueryType(@NonNull DataBlock dataBlock) {
        int queryType = NetworkRequest.QUERY_TYPE_LOAD;
        for (UiBlock uiBlock : (List<UiBlock>) dataBlock.getUiBlockList()) {
            if (uiBlock instanceof UiBlockGroup) {
                if (((UiBlockGroup) uiBlock).isListSupportedBlock()) {
                    queryType = ((UiBlockGroup) uiBlock).getQueryType();
                    break;
                }
            }
        }
        return queryType;
    }

    /**
     * For a JsonListDataBlock, a negative position returns null, and position must be below the
     * list size or get throws. For a JsonDataBlock, the data is returned when it is a BaseModel,
     * and position is ignored. Any other block type returns null.
     */
    public static BaseModel getItem(DataBlock dataBlock, int position) {
        if (dataBlock instanceof JsonListDataBlock) {
            Object data = dataBlock.getData();
            if (data != null && position > -1) {
                List<BaseModel> baseModelList = (List<BaseModel>) data;
                return baseModelList.get(position);
            }
        } else if (dataBlock instanceof JsonDataBlock) {
            Object data = dataBlock.getData();
            if (data != null && data instanceof BaseModel) {
                return (BaseModel) data;
            }
        }
        return null;
    }

    public static Intent createShareIntent(@NonNull DataBlock dataBlock) {
        return createShareIntent(dataBlock, null);
    }

    public static Intent createShareIntent(@NonNull DataBlock dataBlock, String fieldName) {
        // position -1 makes getItem return null for list blocks, so this form only finds text in
        // single-record or string blocks.
        return createShareIntent(dataBlock, -1, fieldName, null);
    }

    public static Intent createShareIntent(@NonNull DataBlock dataBlock,
                                           int position,
                                           String fieldName,
                                           String prefix) {
        Intent intent = null;
        String shareText = null;
        // Text taken from a String data block is replaced if getItem also finds a model below.
        if (dataBlock instanceof StringDataBlock) {
            Object data = dataBlock.getData();
            if (data != null && data instanceof String) {
                shareText = (String) data;
            }
        }

        BaseModel baseModel = getItem(dataBlock, position);
        if (baseModel != null) {
            // A missing, null or non-String field falls back to text1 and text2 separated by a
            // blank line. A null fieldName also takes the fallback because get returns null for
            // it. If both texts are null, the result is the literal "null\n\nnull".
            Object value = baseModel.get(fieldName);
            if (value != null && value instanceof String) {
                shareText = (String) value;
            } else {
                shareText = String.format(Locale.US, "%s\n\n%s", baseModel.getText1(), baseModel.getText2());
            }
        }

        // When no text was found, no intent is built and null is returned.
        if (!TextUtils.isEmpty(shareText)) {
            if (!TextUtils.isEmpty(prefix)) {
                shareText = String.format(Locale.US, "%s\n\n%s", prefix, shareText);
            }
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        return intent;
    }

    public static String getDefaultRequestUrl(@NonNull Context context, @NonNull String id) {
        return String.format("%s/datablock/%s", Utils.getBaseUrl(context), id);
    }

    /**
     * The counter restarts at 0 each time the process starts, so ids are distinct only within one
     * run; the first id ends in 1 and the next in 2.
     */
    public static String generateDataBlockId() {
        return String.format(Locale.getDefault(), "t_d0x%d", idCounter.incrementAndGet());
    }
}
