/*
 * Finds the image and label blocks of one list row by resource id once, when the holder is built.
 * It keeps them in public fields so the adapter's bind can reach them without searching the row
 * again, and it passes the adapter on to the base holder.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.view.View;

import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.block.ui.LabelBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.mimefen.dreamrichsecondlife.R;

public class UiId1532343523868M22487AdapterViewHolder extends RecyclerBlockAdapter.RecyclerBlockViewHolder {

    public ImageBlock dreamrichsecondlife224872Imageblock;
    public LabelBlock dreamrichsecondlife224871Labelblock;

    public UiId1532343523868M22487AdapterViewHolder(View itemView, RecyclerBlockAdapter viewDataAdapter) {
        super(itemView, viewDataAdapter);
        dreamrichsecondlife224872Imageblock = itemView.findViewById(R.id.ui_id1532343523868_m22487_list_item_dreamrichsecondlife_22487_2);
        dreamrichsecondlife224871Labelblock = itemView.findViewById(R.id.ui_id1532343523868_m22487_list_item_dreamrichsecondlife_22487_1);
    }
}
