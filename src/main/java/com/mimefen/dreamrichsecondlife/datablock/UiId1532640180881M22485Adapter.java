/*
 * Shows M22485 items as list rows for the block-based RecyclerView adapter. createViewHolder wraps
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

public class UiId1532640180881M22485Adapter extends RecyclerBlockAdapter<UiId1532640180881M22485AdapterViewHolder> {

    public UiId1532640180881M22485Adapter(Context context, int itemViewResourceId, List<BaseModel> list) {
        super(context, itemViewResourceId, list);
    }

    @Override
    public UiId1532640180881M22485AdapterViewHolder createViewHolder(@NonNull View view) {
        return new UiId1532640180881M22485AdapterViewHolder(view, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(UiId1532640180881M22485AdapterViewHolder holder, int position) {
        BaseModel model = getItem(position);

        // The key strings must equal the @SerializedName keys of M22485Model; _22485_1 is shown as
        // text and _22485_2 as an image, and _4, _7 and id do not appear in the row.
        bind(DataBlockConstants.DataItemFieldType.TEXT, holder.itemView, holder.dreamrichsecondlife224851Labelblock, model, "dreamrichsecondlife_22485_1");
        bind(DataBlockConstants.DataItemFieldType.IMAGE, holder.itemView, holder.dreamrichsecondlife224852Imageblock, model, "dreamrichsecondlife_22485_2");
    }
}
