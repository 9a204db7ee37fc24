/*
 * Unchecked exception BlockManager.put throws for blocks of unknown kind.
 */
package com.alradex.android.block;

public class UnsupportedBlockException extends RuntimeException {

    public UnsupportedBlockException(String detailMessage) {
        super(detailMessage);
    }

}
