/*
 * Extends the single-object block to lists. handleResponse turns every element of data.items into
 * a model, and getData returns the whole mItemList, so the inherited paging in onResponse appends
 * each page. A BaseListAdapter, given by the builder or by setAdapter, shows the list. It is
 * attached to the first UiBlockGroup that accepts it, each time a UI block is added or the adapter
 * changes. search filters a snapshot taken when searching begins and sends the filtered copy to
 * listeners without storing it; stopSearching restores the snapshot and sends it again.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.block.ui.UiBlockGroup;
import com.alradex.android.block.ui.UiBlockHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JsonListDataBlock} is a {@link DataBlock} used to bind
 * {@link JSONArray} response data with UiBlocks
 * in which {@link UiBlockGroup#isListSupportedBlock()} is {@code true}.
 */
public class JsonListDataBlock extends JsonDataBlock implements ListDataBinder {

    /**
     * The original item list is used to manage the item list when it is in search mode.
     */
    private List<BaseModel> originalItemList;

    /**
     * Adapter that shows mItemList. It is null until supplied by the builder or setAdapter, and
     * while it is null, binding and item updates are skipped.
     */
    protected BaseListAdapter mAdapter;

    /**
     * {@link Builder} for {@link JsonListDataBlock}
     */
    public final static class Builder implements com.alradex.android.Builder<JsonListDataBlock> {

        private final Context context;
        private final String blockId;
        private final Type modelClass;
        private String pipelineId;
        private Map<String, String> headers;
        private Map<String, String> queryStrings;
        private String requestUrl;
        private DataBlock sibling;
        private boolean queryAtStartUp;
        private BaseListAdapter adapter;

        /**
         * Unlike the single-object builder, the model type is required up front here.
         */
        public Builder(@NonNull Context context, @NonNull String blockId, @NonNull Type modelClass) {

            this.context = context;
            this.blockId = blockId;
            this.modelClass = modelClass;
        }

        public Builder pipelineId(String pipelineId) {

            this.pipelineId = pipelineId;
            return this;
        }

        public Builder headers(Map<String, String> headers) {

            this.headers = headers;
            return this;
        }

        public Builder queryStrings(Map<String, String> queryStrings) {

            this.queryStrings = queryStrings;
            return this;
        }

        public Builder requestUrl(String requestUrl) {

            this.requestUrl = requestUrl;
            return this;
        }

        public Builder sibling(DataBlock sibling) {

            this.sibling = sibling;
            return this;
        }

        public Builder queryAtStartUp(boolean queryAtStartUp) {

            this.queryAtStartUp = queryAtStartUp;
            return this;
        }

        public Builder adapter(BaseListAdapter adapter) {

            this.adapter = adapter;
            return this;
        }

        @Override
        public JsonListDataBlock build() {

            // Passes queryAtStartUp as set, which is false when the setter was never called,
            // unlike the three-argument constructor, which passes true.
            return new JsonListDataBlock(context, blockId, modelClass, pipelineId, headers, queryStrings, requestUrl, sibling, queryAtStartUp, adapter);
        }
    }

    public JsonListDataBlock(@NonNull Context context, @NonNull String blockId, @NonNull Type modelClass) {

        // No adapter is set, and a query at startup is requested.
        this(context, blockId, modelClass, null, null, null, null, null, true, null);
    }

    public JsonListDataBlock(@NonNull Context context,
                             @NonNull String blockId,
                             @NonNull Type modelClass,
                             @Nullable String pipelineId,
                             @Nullable Map<String, String> headers,
                             @Nullable Map<String, String> queryStrings,
                             @Nullable String requestUrl,
                             @Nullable DataBlock sibling,
                             boolean queryAtStartUp,
                             @Nullable BaseListAdapter adapter) {

        super(context, blockId, modelClass, pipelineId, headers, queryStrings, requestUrl, sibling, queryAtStartUp);

        mAdapter = adapter;
    }

    @Override
    public void addUiBlock(@NonNull UiBlock uiBlock) {

        // Only a UiBlockGroup that does not support lists is rejected, with
        // IllegalArgumentException. Any other UiBlock is accepted.
        if (uiBlock instanceof UiBlockGroup) {

            if (!((UiBlockGroup) uiBlock).isListSupportedBlock()) {

                throw new IllegalArgumentException("Not supported UiBlock.");
            }
        }

        super.addUiBlock(uiBlock);

        // Re-binding after each addition lets an adapter supplied earlier reach a group that
        // arrives later.
        bindAdapter();
    }

    /**
     * Sets a {@link BaseListAdapter} to this {@link JsonListDataBlock}.
     *
     * @param adapter a {@link BaseListAdapter} to this {@link JsonListDataBlock}.
     */
    @Override
    public void setAdapter(@NonNull BaseListAdapter adapter) {

        mAdapter = adapter;
        // The adapter receives the current list, which is null before any data arrives.
        mAdapter.setItemList(mItemList);

        bindAdapter();
    }

    /**
     * Gets a {@link BaseListAdapter}.
     *
     * @return a {@link BaseListAdapter} object.
     */
    @Override
    public BaseListAdapter getAdapter() {

        return mAdapter;
    }

    /**
     * Binds the adapter with the first {@link UiBlockGroup} that accepts it.
     */
    private void bindAdapter() {

        if (AlradexLog.DEBUG) {

            AlradexLog.d("bind the adapter with list block, id %s", mBlockId);
        }

        if (mAdapter != null) {

            boolean bound = false;

            // Tries each UiBlockGroup in list order and stops at the first one where
            // UiBlockHelper.setAdapter reports success. When none accepts, the adapter stays
            // unbound, and the only sign is a missing success log.
            for (UiBlock uiBlock : getUiBlockList()) {

                if (uiBlock instanceof UiBlockGroup) {

                    bound = UiBlockHelper.setAdapter((UiBlockGroup) uiBlock, mAdapter);

                    if (bound) {

                        break;
                    }
                }
            }

            if (AlradexLog.DEBUG) {

                if (bound) {

                    AlradexLog.d("successfully bound with %s", mAdapter.toString());
                }
            }
        } else {

            if (AlradexLog.DEBUG) {

                AlradexLog.d("cannot find an adapter. seems not ready.");
            }
        }
    }

    @Override
    public void setItemList(List<BaseModel> itemList) {

        // The list is replaced by reference and forwarded to the adapter when one is set.
        // Listeners are not notified here.
        mItemList = itemList;

        if (mAdapter != null) {

            mAdapter.setItemList(mItemList);
        }
    }

    @Override
    public void invalidate() {

        if (mAdapter != null) {

            // Only the adapter display is refreshed; nothing is fetched again.
            mAdapter.notifyItemChanged();
        }
    }

    /**
     * Gets the current item {@link List}.
     *
     * @return the current item {@link List}.
     */
    @Override
    @Nullable
    public Object getData() {

        // The whole list, null before any data arrives, is what onResponse hands to listeners.
        return mItemList;
    }

    @Override
    public void setData(Object data) {
        // Accepts only a List. Under List equality, a list whose items equal the current ones in
        // the same order changes nothing. Otherwise each model is linked to this block, and the
        // caller's list object itself becomes mItemList.
        if (data != null && data instanceof List) {
            Object result = getData();

            if (result == null || !result.equals(data)) {

                //noinspection unchecked
                List<BaseModel> dataList = (List<BaseModel>) data;

                for (BaseModel model : dataList) {
                    model.setDataBlock(this);
                }
                mItemList = dataList;

                mDataUpdatedTime = System.nanoTime();
                notifyDataUpdated(true, dataList, true);
            }
        }
    }

    /**
     * Stops searching.
     */
    @Override
    public void stopSearching() {

        // The snapshot is restored only when a search is active.
        if (searchMode) {

            // Restores the list captured when searching began. A call made without an active
            // search only resets the state and re-notifies with the current list.
            mItemList = originalItemList;
        }
        uiBlockIdInSearchMode = null;
        searchMode = false;

        notifyDataUpdated(true, mItemList, false);
    }

    /**
     * Searches the specified {@link String}.
     *
     * @param value       a {@link String} value.
     * @param uiBlockId   a {@link UiBlock#getBlockId()}.
     * @param filterNames a {@link List} of {@link String}
     *                    whose items are used to filter other fields.
     */
    @Override
    public void search(@NonNull String value, @NonNull String uiBlockId, @Nullable List<String> filterNames) {

        // Only the first call takes the snapshot, so later calls filter the full list again. For
        // example, searching "a" and then "ab" matches "ab" against all items, not only against
        // those that matched "a".
        if (!searchMode) {

            searchMode = true;
            uiBlockIdInSearchMode = uiBlockId;
            originalItemList = mItemList;
        }

        // The filtered list goes only to listeners, with invalidation false. mItemList keeps the
        // full data.
        List<BaseModel> itemList = DataBlockHelper.filter(originalItemList, value, filterNames);

        notifyDataUpdated(true, itemList, false);
    }

    /**
     * Handles the response of the {@code JSONObject} type.
     *
     * @param response a JSONObject type response.
     * @return a {@link List} of {@link BaseModel} objects.
     */
    @NonNull
    @Override
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        // Expects {"data": {"items": [...]}}. Each array element is parsed on its own, so three
        // elements with one malformed give two models. A missing "data" or "items" ends parsing
        // with an empty list.
        List<BaseModel> itemList = new ArrayList<>();

        if (response != null && mModelClass != null) {

            try {
                Gson gson = new Gson();
                JSONObject result = response.getJSONObject("data");
                JSONArray array = result.getJSONArray("items");

                for (int i = 0; i < array.length(); i++) {
                    try {
                        BaseModel model = gson.fromJson(array.getJSONObject(i).toString(), mModelClass);
                        model.setDataBlock(this);

                        itemList.add(model);
                    } catch (JSONException | JsonSyntaxException exception) {

                        AlradexLog.d("failed to parse (%s).", exception.getLocalizedMessage());
                    }
                }
            } catch (JSONException exception) {

                AlradexLog.d("cannot handle the response (%s).", exception.getLocalizedMessage());
            }
        }

        return itemList;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getName());
        builder.append(" <mBlockId=");
        builder.append(mBlockId);
        builder.append(", mRequestUrl=");
        builder.append(getRequestUrl());
        builder.append(", mUiBlocks=");
        builder.append(getUiBlockList());
        builder.append(", mData=");
        builder.append(getData());
        builder.append(", mModel=");
        builder.append(mModelClass);
        builder.append(", mAdapter=");
        builder.append(mAdapter);
        builder.append(">");

        return builder.toString();
    }
}
