/*
 * Extends Scene4Activity so a test can add its own declarations through static functions that each
 * new scene applies to itself. onContentChanged appends the layout views to the content root. The
 * message, data block and pipeline getters append to Scene4's own lists, while the context menu
 * and action mode getters return only the test's maps. Each function receives the scene, so blocks
 * can be built with it as their context.
 */
package com.alradex.android.block.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.JsonDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.message.Message;
import com.mimefen.dreamrichsecondlife.R;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;
import com.mimefen.dreamrichsecondlife.datablock.M22487Model;
import com.google.gson.annotations.SerializedName;

import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Test scene: Scene4 (its list, data block, pipeline and message) plus what a test declares, as a
 * generated scene declares it: blocks built from layout attributes (added before the base activity
 * registers them), messages, data blocks, pipelines, context menus and action modes. Declarations
 * apply to the scenes created until reset.
 */
public class BlockScene extends Scene4Activity {
    public static Function<BlockScene, List<View>> layout;
    public static Function<BlockScene, List<Message>> messages;
    public static Function<BlockScene, List<DataBlock>> dataBlocks;
    public static Function<BlockScene, List<PipelineBlock>> pipelines;
    public static Function<BlockScene, Map<String, ContextMenuHandler>> contextMenus;
    public static Function<BlockScene, Map<String, ActionMode.Callback>> actionModes;

    /** Attributes as a layout element gives them: pairs of attribute id and value. */
    public static AttributeSet attrs(Object... pairs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Arguments alternate between attribute id and value, and each value is passed through
        // String.valueOf. So attrs(R.attr.block_showDetail, true) gives one attribute with the
        // value "true".
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return builder.build();
    }

    /** A group holding the views, as a layout nests them. */
    public static <T extends ViewGroup> T nest(T group, View... children) {
        for (View child : children) {
            // Each child gets full width and a fixed height of 400 pixels.
            group.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        }
        return group;
    }

    /** The model of a generated scene showing more of data block 22487's fields. */
    public static class Record extends M22487Model {
        @SerializedName("dreamrichsecondlife_22487_6")
        public String dreamrichsecondlife_22487_6;
        @SerializedName("dreamrichsecondlife_22487_14")
        public String dreamrichsecondlife_22487_14;

        public Record(Parcel in) {
            super(in);
        }
    }

    /** A data block of one record of data block 22487 (pipeline id "p-rec"). */
    public static JsonDataBlock record(BlockScene s, int id) {
        // The request URL is the default URL for data block 22487 with "/" and the record id
        // appended. For id 130 it ends in "/130".
        return new JsonDataBlock(s, "22487", Record.class, "p-rec", null, null,
                DataBlockHelper.getDefaultRequestUrl(s, "22487") + "/" + id, null, true);
    }

    public static void reset() {
        layout = null;
        messages = null;
        dataBlocks = null;
        pipelines = null;
        contextMenus = null;
        actionModes = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the content inflates with it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The first child of android.R.id.content is the root of Scene4's layout, and the cast
        // requires it to be a ViewGroup. Declared views go into that root, next to the scene's own
        // views.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        for (View view : apply(layout)) {
            root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        }
    }

    @Override
    protected List<Message> getMessageList() {
        // join adds to the list returned by the superclass, so that list must allow additions.
        return join(super.getMessageList(), messages);
    }

    @Override
    protected List<DataBlock> getDataBlockList() {
        return join(super.getDataBlockList(), dataBlocks);
    }

    @Override
    protected List<PipelineBlock> getPipelineBlockList() {
        return join(super.getPipelineBlockList(), pipelines);
    }

    @Override
    protected Map<String, ContextMenuHandler> getContextMenuHandlerMap() {
        // The superclass is not consulted: with no declaration this returns null, and otherwise it
        // returns only the test's map.
        return contextMenus == null ? null : contextMenus.apply(this);
    }

    @Override
    protected Map<String, ActionMode.Callback> getActionModeCallbackMap() {
        return actionModes == null ? null : actionModes.apply(this);
    }

    private <T> List<T> apply(Function<BlockScene, List<T>> f) {
        // An undeclared function gives a new empty list, so join adds nothing.
        return f == null ? new ArrayList<T>() : f.apply(this);
    }

    private <T> List<T> join(List<T> own, Function<BlockScene, List<T>> f) {
        own.addAll(apply(f));
        return own;
    }

    public static <T> List<T> list(T... items) {
        // The result is copied into an ArrayList so it can be added to. Arrays.asList alone
        // returns a fixed-size list.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Exposes the protected block manager so tests can look up blocks by id, for example with
     * getUiBlock.
     */
    public com.alradex.android.block.BlockManager blocks() {
        return mBlockManager;
    }
}
