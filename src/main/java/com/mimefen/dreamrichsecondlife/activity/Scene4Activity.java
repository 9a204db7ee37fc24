/*
 * Declares one screen for the block-based base activity by returning the title, layout, menu and
 * three lists that the base class asks for: one message, one pipeline block and one data block.
 * String ids tie these together. The data block is created under id "22487" with pipeline id
 * "p-id-1532343523883". The pipeline block looks up that data block by the same pair and looks up
 * the UI block "ui-id-1532343523868", which the message also names. The data block parses JSON
 * into M22487Model items and shows them through UiId1532343523868M22487Adapter.
 */
package com.mimefen.dreamrichsecondlife.activity;

import android.view.MenuItem;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.net.NetworkRequest;
import com.mimefen.dreamrichsecondlife.R;
import com.mimefen.dreamrichsecondlife.datablock.M22487Model;
import com.mimefen.dreamrichsecondlife.datablock.UiId1532343523868M22487Adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Scene4Activity extends AlradexBaseActivity {

    @Override
    protected int getTitleResourceId() {
        return R.string.res_id_1572265528750;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_scene4;
    }

    @Override
    protected List<Message> getMessageList() {
        List<Message> messageList = new ArrayList<>();
        // Built with an explicit id and the current uid; its uiBlockId must stay equal to the UI
        // block id passed to getUiBlock in getPipelineBlockList, or the message and the pipeline
        // point at different blocks.
        Message msgId1572265528754 = new Message.Builder("msg-id-1572265528754", this, getUid())
                .type(2309)
                .uiBlockId("ui-id-1532343523868")
                .build();
        messageList.add(msgId1572265528754);

        return messageList;
    }

    @Override
    protected List<PipelineBlock> getPipelineBlockList() {
        List<PipelineBlock> pipelineBlockList = new ArrayList<>();
        // Both blocks come from mBlockManager by string id, so renaming "22487" or the pipeline id
        // in getDataBlockList without changing them here breaks this lookup.
        PipelineBlock pId1532343523883 = new PipelineBlock(this,
                "p-id-1532343523883", 0, mBlockManager.getDataBlock("22487", "p-id-1532343523883"),
                mBlockManager.getUiBlock("ui-id-1532343523868"));
        pipelineBlockList.add(pId1532343523883);
        return pipelineBlockList;
    }

    @Override
    protected List<DataBlock> getDataBlockList() {
        List<DataBlock> dataBlockList = new ArrayList<>();
        // The model class is the type built from each JSON list entry; the adapter is given a null
        // list and the list-item layout whose view ids its view holder looks up.
        DataBlock<NetworkRequest<JSONObject>, JSONObject> dId22487_pId1532343523883 = new JsonListDataBlock(this,
                "22487", M22487Model.class, "p-id-1532343523883", null,
                null, null, null, true, new UiId1532343523868M22487Adapter(this, R.layout.ui_id1532343523868_m22487_list_item, null));
        dId22487_pId1532343523883.setProgressBarEnabled(3, 0, 0);
        dataBlockList.add(dId22487_pId1532343523883);
        return dataBlockList;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_scene4_menu_default;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The settings item sends a message of type 2817, built without an explicit id, and
        // reports the event as handled; every other item goes to the base class.
        switch (item.getItemId()) {

            case R.id.settings:
                result = true;
                Message msgId1532640182334 = new Message.Builder(this, getUid())
                        .type(2817)
                        .build();
                MessageHelper.sendMessage(msgId1532640182334);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected String updateOptionsMenuIntent(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.settings:
                break;

            default:
                break;
        }
        return super.updateOptionsMenuIntent(item);
    }
}
