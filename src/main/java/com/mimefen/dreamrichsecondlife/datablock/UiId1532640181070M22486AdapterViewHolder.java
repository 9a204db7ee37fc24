/*
 * Finds the label and image blocks of one list row by resource id once, when the holder is built.
 * It keeps them in public fields so the adapter's bind can reach them without searching the row
 * again, and it passes the adapter on to the base holder.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.view.View;

import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.block.ui.LabelBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.mimefen.dreamrichsecondlife.R;

public class UiId1532640181070M22486AdapterViewHolder extends RecyclerBlockAdapter.RecyclerBlockViewHolder {

    public LabelBlock dreamrichsecondlife224861Labelblock;
    public ImageBlock dreamrichsecondlife224862Imageblock;

    public UiId1532640181070M22486AdapterViewHolder(View itemView, RecyclerBlockAdapter viewDataAdapter) {
        super(itemView, viewDataAdapter);
        dreamrichsecondlife224861Labelblock = itemView.findViewById(R.id.ui_id1532640181070_m22486_list_item_dreamrichsecondlife_22486_1);
        dreamrichsecondlife224862Imageblock = itemView.findViewById(R.id.ui_id1532640181070_m22486_list_item_dreamrichsecondlife_22486_2);
    }
}
