package com.alradex.android.block.data.dataitem;

/**
 * DIE(Data Item Extension) Interfaces for block extension.
 */
@SuppressWarnings("unused")
public interface Extension {

    /**
     * @return dataBlockId
     */
    public String getDataBlockId();

    /**
     * @return dataId
     */
    public String getDataId();
}
