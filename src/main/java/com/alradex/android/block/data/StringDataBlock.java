/*
 * Keeps a single string value in memory and exposes it through the data-block transaction methods
 * without building any network request, so every request-returning method returns null. Changes
 * made through update, post or setData store the new string and then call query. Query tells
 * listeners that data was requested and then updated with the current string. Delete empties the
 * value without that notification, and the listener arguments are never used.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.block.BlockManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequest.NetworkRequestListener;

import java.util.List;

/**
 * StringDataBlock only stores data locally.
 */
public class StringDataBlock extends DataBlock<NetworkRequest<String>, String> {

    private String mString;
    /**
     * Only stored and returned; it stays null until setBlockManager is called.
     */
    private BlockManager mBlockManager;

    public StringDataBlock(Context context, String dataBlockId, String initialValue) {
        super(context, dataBlockId);
        mString = initialValue;
    }

    @Override
    public BlockManager getBlockManager() {
        return mBlockManager;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        mBlockManager = blockManager;
    }

    @Override
    public NetworkRequest<String> createNetworkRequest(int operation,
                                                       int triggerType,
                                                       Object... parameters) {
        // No request is ever built here, because the value lives only in this object.
        return null;
    }

    @Override
    public NetworkRequest<String> query(int queryType,
                                        @Nullable final NetworkRequestListener<String> listener) {
        // The data is always ready.
        notifyDataRequested();
        // Both notifications fire synchronously within this call, and the stored string is the
        // payload.
        notifyDataUpdated(true, getData(), false);
        return null;
    }

    @Override
    public NetworkRequest<String> post(@Nullable NetworkRequestListener<String> listener,
                                       Object... params) {
        return update(null, params);
    }

    @Override
    public NetworkRequest<String> delete(@Nullable NetworkRequestListener listener,
                                         Object... params) {
        // Clears to an empty string rather than null, and does not call query, so listeners are
        // not told of the change.
        mString = "";
        return null;
    }

    @Override
    public NetworkRequest<String> update(@Nullable NetworkRequestListener listener,
                                         Object... params) {
        // Only a String first parameter is taken. Null, empty or non-String params leave the value
        // unchanged and send no notification, and any extra params are ignored.
        if (params != null && params.length > 0 && params[0] instanceof String) {
            mString = (String) params[0];
            query(NetworkRequest.QUERY_TYPE_LOAD, null);
        }
        return null;
    }

    @Override
    public Object getData() {
        return mString;
    }

    @Override
    public void setData(Object string) {
        if (string != null && string instanceof String) {
            // Routing through update means setting data also triggers the query notifications.
            update(null, (String)string);
        }
    }

    @Override
    public void search(@NonNull String keyword, @NonNull String sourceUiBlockId,
                       @Nullable List<String> fieldNameList) {
    }

    @Override
    public void stopSearching() {
    }

    @Override
    public String toString() {
        return getClass().getName() +
            " <mBlockId=" + mBlockId + ", mRequestUrl=" + getRequestUrl()
            + ", mUiBlockList=" + getUiBlockList()
            + ", mString=" + mString + ">";
    }
}
