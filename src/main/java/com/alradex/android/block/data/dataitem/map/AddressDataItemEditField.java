/*
 * An edit field whose value is the typed address text rather than coordinates; an empty input
 * gives an empty string.
 */
package com.alradex.android.block.data.dataitem.map;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class AddressDataItemEditField extends MapDataItemEditField {
    public AddressDataItemEditField(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public Object getValue() {
        String results = mInputField.getText().toString();
        return TextUtils.isEmpty(results) ? "" : results;
    }
}
