package com.alradex.android.block.data.dataitem;

import android.support.annotation.Nullable;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.ui.EditTextBlock;

/**
 * This is the interface for a widget of block which can be possible for editing data item list.
 */
public interface EditableDataItemField extends DataItemField<DataItemFieldInfo> {

    /**
     * @return True if this is anchor, otherwise false.
     */
    boolean isAnchor();

    /**
     * Sets indicator to this view if this is an anchor field or not. The anchor is a base view
     * on editable layout for the field layouting.
     *
     * @param anchor    Flag if this view is anchor or not.
     */
    void setAnchor(boolean anchor);

    /**
     * @return An editable view, for instance edit-text.
     */
    @Nullable
    EditTextBlock getEditable();

    /**
     * Sets error on this view.
     *
     * @param error The error text.
     */
    void setError(@Nullable CharSequence error);
}
