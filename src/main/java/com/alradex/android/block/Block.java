/*
 * Contract for every block a BlockManager stores: an id, a back-reference to its manager, a
 * context, cleanup and debug info.
 */
package com.alradex.android.block;

import android.content.Context;
import android.support.annotation.NonNull;

public interface Block {

    @NonNull
    String getBlockId();

    BlockManager getBlockManager();

    void setBlockManager(@NonNull BlockManager blockManager);

    @NonNull
    Context getContext();

    void cleanUp();

    void printInfo();

    String getSimpleInfo();

    abstract class BlockAttributes {
        protected final Block mBlock;

        /**
         * Fails fast on null, so subclasses can use mBlock without null checks.
         */
        public BlockAttributes(Block block) {
            if (block == null) {
                throw new NullPointerException("Block MUST be set.");
            }
            mBlock = block;
        }

        public String getBlockId() {
            return mBlock.getBlockId();
        }
    }

}
