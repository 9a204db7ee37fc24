/*
 * Shows M22486 items as list rows for the block-based RecyclerView adapter. createViewHolder wraps
 * a row view in the matching view holder. onBindRecyclerBlockViewHolder takes the model at the
 * given position and passes two of its fields, by JSON key, to the base bind together with the
 * target blocks.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.constants.DataBlockConstants;

import java.util.List;

public class UiId1532640181070M22486Adapter extends RecyclerBlockAdapter<UiId1532640181070M22486AdapterViewHolder> {

    public UiId1532640181070M22486Adapter(Context context, int itemViewResourceId, List<BaseModel> list) {
        super(context, itemViewResourceId, list);
    }

    @Override
    public UiId1532640181070M22486AdapterViewHolder createViewHolder(@NonNull View view) {
        return new UiId1532640181070M22486AdapterViewHolder(view, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(UiId1532640181070M22486AdapterViewHolder holder, int position) {
        BaseModel model = getItem(position);

        // The key strings must equal the @SerializedName keys of M22486Model; _22486_1 is shown as
        // text and _22486_2 as an image, and _4, _7 and id do not appear in the row.
        bind(DataBlockConstants.DataItemFieldType.TEXT, holder.itemView, holder.dreamrichsecondlife224861Labelblock, model, "dreamrichsecondlife_22486_1");
        bind(DataBlockConstants.DataItemFieldType.IMAGE, holder.itemView, holder.dreamrichsecondlife224862Imageblock, model, "dreamrichsecondlife_22486_2");
    }
}
