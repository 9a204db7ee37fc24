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

public class UiId1532640180881M22485AdapterViewHolder extends RecyclerBlockAdapter.RecyclerBlockViewHolder {

    public LabelBlock dreamrichsecondlife224851Labelblock;
    public ImageBlock dreamrichsecondlife224852Imageblock;

    public UiId1532640180881M22485AdapterViewHolder(View itemView, RecyclerBlockAdapter viewDataAdapter) {
        super(itemView, viewDataAdapter);
        dreamrichsecondlife224851Labelblock = itemView.findViewById(R.id.ui_id1532640180881_m22485_list_item_dreamrichsecondlife_22485_1);
        dreamrichsecondlife224852Imageblock = itemView.findViewById(R.id.ui_id1532640180881_m22485_list_item_dreamrichsecondlife_22485_2);
    }
}
