/*
 * Reuses the text edit field's setup, then switches its input widget to the number keyboard class,
 * skipping the switch when the base setup leaves no editable widget.
 */
package com.alradex.android.block.data.dataitem.number;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.alradex.android.block.data.dataitem.text.TextDataItemEditField;
import com.alradex.android.block.ui.EditTextBlock;

public class NumberDataItemEditField extends TextDataItemEditField {

    public NumberDataItemEditField(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        EditTextBlock input = getEditable();
        if (input != null) {
            input.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        }
    }
}
