/*
 * Shows M22487 items as list rows for the block-based RecyclerView adapter, using the
 * ui_id1572265527394 row layout ids. createViewHolder wraps a row view in the matching view
 * holder. onBindRecyclerBlockViewHolder takes the model at the given position and passes two of
 * its fields, by JSON key, to the base bind.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.constants.DataBlockConstants;

import java.util.List;

public class UiId1572265527394M22487Adapter extends RecyclerBlockAdapter<UiId1572265527394M22487AdapterViewHolder> {

    public UiId1572265527394M22487Adapter(Context context, int itemViewResourceId, List<BaseModel> list) {
        super(context, itemViewResourceId, list);
    }

    @Override
    public UiId1572265527394M22487AdapterViewHolder createViewHolder(@NonNull View view) {
        return new UiId1572265527394M22487AdapterViewHolder(view, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(UiId1572265527394M22487AdapterViewHolder holder, int position) {
        BaseModel model = getItem(position);

        // The key strings must equal the @SerializedName keys of M22487Model; _22487_2 is shown as
        // an image and _22487_1 as text, and id and _4 do not appear in the row.
        bind(DataBlockConstants.DataItemFieldType.IMAGE, holder.itemView, holder.dreamrichsecondlife224872Imageblock, model, "dreamrichsecondlife_22487_2");
        bind(DataBlockConstants.DataItemFieldType.TEXT, holder.itemView, holder.dreamrichsecondlife224871Labelblock, model, "dreamrichsecondlife_22487_1");
    }
}
