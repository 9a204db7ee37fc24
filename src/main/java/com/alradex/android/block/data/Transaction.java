package com.alradex.android.block.data;

import android.support.annotation.Nullable;

import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequest.NetworkRequestListener;

/**
 * An interface to specify operations that should be supported by data blocks.
 */
public interface Transaction<T> {

    /**
     * Query the blocks.
     *
     * @param triggerType A hint for what triggers this query.
     * @param listener A listener to be informed of the result.
     * @return The resulting request.
     */
    NetworkRequest<T> query(int triggerType,
                            @Nullable NetworkRequestListener<T> listener);

    /**
     * Post a request aiming to add some data to the back-end.
     *
     * @param parameters Parameters to be included in the post.
     * @param listener A listener to be informed of the result.
     * @return The resulting request.
     */
    NetworkRequest<T> post(@Nullable NetworkRequestListener<T> listener,
                           @Nullable Object... parameters);

    /**
     * Delete items from the block.
     *
     * @param parameters Parameters to pick up items that should be removed from the block.
     * @param listener A listener to be informed of the result.
     * @return The resulting request.
     */
    NetworkRequest<T> delete(@Nullable NetworkRequestListener<T> listener,
                             @Nullable Object... parameters);

    /**
     * Update an existing item held by this data block.
     *
     * @param listener A listener to be informed of the result.
     * @param parameters Parameters used to update the data.
     * @return The resulting request.
     */
    NetworkRequest<T> update(@Nullable NetworkRequestListener<T> listener,
                      @Nullable Object... parameters);

    /**
     * Timeout in milliseconds for requests this block builds.
     */
    int getTimeoutInMillis();

    /**
     * Number of retries for requests this block builds. Implementations that make no requests,
     * like StringDataBlock, return null from the operations above.
     */
    int getRetryCount();

}
