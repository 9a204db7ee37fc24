package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alradex.android.block.ui.RecyclerBlock;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsTheListOfDataBlock22487() {
        Activity activity = launch();
        assertTrue(activity instanceof Scene4Activity);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerBlock.class);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        TextView label = list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.ui_id1532343523868_m22487_list_item_dreamrichsecondlife_22487_1);
        assertEquals("Garden", label.getText().toString());
    }
}
