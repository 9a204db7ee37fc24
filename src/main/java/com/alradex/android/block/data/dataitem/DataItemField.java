/*
 * Contract for a view that edits one field of a data item: it takes the field info and a starting
 * value, reports its current value and layout, exposes its view, and receives lifecycle calls and
 * a load-complete listener.
 */
package com.alradex.android.block.data.dataitem;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.alradex.android.block.data.DataItemFieldInfo;

public interface DataItemField<T extends DataItemFieldInfo> {
    void setItemFieldInfo(@NonNull T fieldInfo, @Nullable Object value);

    @Nullable
    T getDataItemFieldInfo();

    @Nullable
    Object getValue();

    void setValue(Object value);

    void setTitleEnabled(boolean enabled);

    int getLayout();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();

    @NonNull
    View getView();

    void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener onLoadCompleteListener);

    /**
     * Declares no methods; registerOnLoadCompleteListener takes DataItemLoader's listener type
     * instead.
     */
    interface OnLoadCompleteListener {}
}
