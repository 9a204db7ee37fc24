/*
 * Keeps one registry of blocks per owner, an activity or a fragment, looked up by the owner's uid
 * in a static map. setActivity or setFragment creates or returns the owner's manager, find looks
 * it up, and unsetActivity or unsetFragment removes it and clears every block it holds. Each
 * manager keeps UI, data and pipeline blocks in separate maps. Pipeline blocks link a data block
 * to a destination block, and the find methods scan them to answer which data feeds which UI
 * block. A block passed to a put method gets this manager as its manager before it is stored.
 */
package com.alradex.android.block;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBaseFragment;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.UiBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class BlockManager {

    /**
     * Maps owner uid to manager; every read and write of it is done while holding its own lock,
     * and an entry lives from the set call until the matching unset call.
     */
    private static final Map<String, BlockManager> blockManagers = new HashMap<>();

    /**
     * Get-or-create: a second call with the same uid returns the existing manager and keeps the
     * activity it was first created with.
     */
    public static BlockManager setActivity(@NonNull AlradexBaseActivity activity) {
        synchronized (blockManagers) {
            String uid = activity.getUid();
            BlockManager blockManager;
            if (blockManagers.containsKey(uid)) {
                blockManager = blockManagers.get(uid);
            } else {
                blockManager = new BlockManager(uid, activity);
                blockManagers.put(uid, blockManager);
            }
            return blockManager;
        }
    }

    /**
     * The entry is removed under the lock but cleared after it is released, so block cleanUp calls
     * run without holding the static lock; returns the emptied manager, or null if none was
     * registered.
     */
    public static BlockManager unsetActivity(@NonNull AlradexBaseActivity activity) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("unset %s", activity);
        }

        BlockManager blockManager;
        synchronized (blockManagers) {
            blockManager = blockManagers.remove(activity.getUid());
        }
        if (blockManager != null) {
            blockManager.clear();
        }
        return blockManager;
    }

    /**
     * An existing entry is returned even if the host activity has since started finishing; the
     * host checks below apply only when a new manager is created.
     */
    public static BlockManager setFragment(@NonNull AlradexBaseFragment fragment) {
        synchronized (blockManagers) {
            String uid = fragment.getUid();
            BlockManager blockManager;
            if (blockManagers.containsKey(uid)) {
                blockManager = blockManagers.get(uid);
            } else {
                // If the host activity is null, finishing or not a AlradexBaseActivity, no manager
                // is created and null is returned, so callers must handle null.
                FragmentActivity fa = fragment.getActivity();
                if (fa != null && !fa.isFinishing() && fa instanceof AlradexBaseActivity) {
                    blockManager = new BlockManager(uid, (AlradexBaseActivity) fa, fragment);
                    blockManagers.put(uid, blockManager);
                } else {
                    blockManager = null;
                }
            }
            return blockManager;
        }
    }

    /**
     * Same flow as unsetActivity: removal under the lock, then clear outside it.
     */
    public static BlockManager unsetFragment(@NonNull AlradexBaseFragment fragment) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("unset %s", fragment);
        }

        BlockManager blockManager;
        synchronized (blockManagers) {
            blockManager = blockManagers.remove(fragment.getUid());
        }
        if (blockManager != null) {
            blockManager.clear();
        }
        return blockManager;
    }

    public static BlockManager find(@NonNull AlradexBaseActivity activity) {
        return find(activity.getUid());
    }

    public static BlockManager find(@NonNull AlradexBaseFragment fragment) {
        return find(fragment.getUid());
    }

    /**
     * A null or empty uid returns null without taking the lock.
     */
    public static BlockManager find(String ownerUid) {
        BlockManager blockManager;
        if (TextUtils.isEmpty(ownerUid)) {
            blockManager = null;
        } else {
            synchronized (blockManagers) {
                blockManager = blockManagers.get(ownerUid);
            }
        }

        return blockManager;
    }

    /**
     * Does nothing when the activity has no registered manager.
     */
    public static void notifyUiBlockReady(@NonNull AlradexBaseActivity activity) {
        BlockManager blockManager = find(activity.getUid());
        if (blockManager != null) {
            blockManager.notifyUiBlockReady();
        }
    }

    private final String ownerUid;
    private final AlradexBaseActivity activity;
    private final AlradexBaseFragment fragment;

    /**
     * Hashtable rejects null keys and values; UI and pipeline blocks are keyed by block id, data
     * blocks by DataBlockHelper.createKey(blockId, pipelineId).
     */
    private final Map<String, UiBlock> uiBlocks = new Hashtable<>();
    private final Map<String, DataBlock> dataBlocks = new Hashtable<>();
    private final Map<String, PipelineBlock> pipelineBlocks = new Hashtable<>();

    /**
     * Private, so managers come only from setActivity and setFragment; activity-owned managers
     * have a null fragment.
     */
    private BlockManager(@NonNull String ownerUid, @Nullable AlradexBaseActivity activity,
            @Nullable AlradexBaseFragment fragment) {
        super();

        this.ownerUid = ownerUid;
        this.activity = activity;
        this.fragment = fragment;
    }

    private BlockManager(@NonNull String ownerUid, @Nullable AlradexBaseActivity ownerActivity) {
        this(ownerUid, ownerActivity, null);
    }

    @NonNull
    public String getOwnerUid() {
        return ownerUid;
    }

    @Nullable
    public AlradexBaseActivity getActivity() {
        return activity;
    }

    @Nullable
    public AlradexBaseFragment getFragment() {
        return fragment;
    }

    /**
     * Calls onAttachedToActivity on every registered UI block, in the map's iteration order, which
     * is not the order they were added.
     */
    public void notifyUiBlockReady() {
        for (UiBlock uiBlock : uiBlocks.values()) {
            uiBlock.onAttachedToActivity();
        }
    }

    /**
     * Unchecked cast: a wrong T shows up as a ClassCastException where the caller assigns the
     * result; returns null when the id is absent.
     */
    public <T extends UiBlock> T getUiBlock(@NonNull String blockId) {
        return (T) uiBlocks.get(blockId);
    }

    public DataBlock getDataBlock(@NonNull String blockId) {
        return getDataBlock(blockId, null);
    }

    /**
     * Builds the same composite key as putDataBlock, so getDataBlock(id) finds only a block that
     * was put with a null pipeline id.
     */
    public DataBlock getDataBlock(@NonNull String blockId, @Nullable String pipelineId) {
        return dataBlocks.get(DataBlockHelper.createKey(blockId, pipelineId));
    }

    public PipelineBlock getPipelineBlock(@NonNull String blockId) {
        return pipelineBlocks.get(blockId);
    }

    /**
     * Returns a copy, so later puts and removes do not change the returned list, and iterating it
     * does not touch the map.
     */
    @NonNull
    public List<UiBlock> getUiBlockList() {
        return new ArrayList<>(uiBlocks.values());
    }

    @NonNull
    public List<DataBlock> getDataBlockList() {
        return new ArrayList<>(dataBlocks.values());
    }

    @NonNull
    public List<PipelineBlock> getPipelineBlockList() {
        return new ArrayList<>(pipelineBlocks.values());
    }

    /**
     * Pipeline type 0 is the default used by the overloads without a type.
     */
    @Nullable
    public DataBlock findDataBlockForUiBlock(@NonNull UiBlock uiBlock) {
        return findDataBlockForUiBlock(uiBlock, 0);
    }

    @Nullable
    public DataBlock findDataBlockForUiBlock(@NonNull UiBlock uiBlock, int pipelineType) {
        return findDataBlockForUiBlockId(uiBlock.getBlockId(), pipelineType);
    }

    @Nullable
    public DataBlock findDataBlockForUiBlockId(@NonNull String uiBlockId) {
        return findDataBlockForUiBlockId(uiBlockId, 0);
    }

    /**
     * Scans pipelines whose destination is a UiBlock with this id and whose type matches, and
     * returns the first non-null data block found; with several matches, which one wins follows
     * map order; null when none match.
     */
    @Nullable
    public DataBlock findDataBlockForUiBlockId(@NonNull String uiBlockId, int pipelineType) {
        DataBlock dataBlock = null;
        for (PipelineBlock p : pipelineBlocks.values()) {
            Block b = p.getDstBlock();
            if (b != null && b instanceof UiBlock && TextUtils.equals(uiBlockId, b.getBlockId())
                    && p.getType() == pipelineType) {
                dataBlock = p.getDataBlock();
                if (dataBlock != null) {
                    return dataBlock;
                }
            }
        }

        return dataBlock;
    }

    @NonNull
    public List<PipelineBlock> findPipelineBlockListForUiBlock(@NonNull UiBlock uiBlock) {
        List<PipelineBlock> pipelineBlockList = new ArrayList<>();
        for (PipelineBlock pipeline : pipelineBlocks.values()) {
            Block b = pipeline.getDstBlock();
            if (b != null && b.equals(uiBlock)) {
                pipelineBlockList.add(pipeline);
            }
        }

        return pipelineBlockList;
    }

    @NonNull
    public List<PipelineBlock> findPipelineBlockListForDataBlock(@NonNull DataBlock dataBlock) {
        List<PipelineBlock> pipelineBlockList = new ArrayList<>();
        for (PipelineBlock pipeline : pipelineBlocks.values()) {
            DataBlock b = pipeline.getDataBlock();
            if (dataBlock.equals(b)) {
                pipelineBlockList.add(pipeline);
            }
        }

        return pipelineBlockList;
    }

    /**
     * A block implementing more than one subtype is stored only by the first matching branch,
     * checked as UI, then data, then pipeline; any other kind throws UnsupportedBlockException.
     */
    public Block put(@NonNull Block block) {
        if (block instanceof UiBlock) {
            return putUiBlock((UiBlock) block);
        } else if (block instanceof DataBlock) {
            return putDataBlock((DataBlock) block);
        } else if (block instanceof PipelineBlock) {
            return putPipelineBlock((PipelineBlock) block);
        } else {
            throw new UnsupportedBlockException(String.format("Block %s is unsupported.", block));
        }
    }

    /**
     * Sets the back-reference before storing; returns the block previously held under the same id,
     * which is replaced without cleanUp.
     */
    public UiBlock putUiBlock(@NonNull UiBlock block) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("add %s", block.getSimpleInfo());
        }

        block.setBlockManager(this);

        return uiBlocks.put(block.getBlockId(), block);
    }

    /**
     * The composite key lets blocks with the same id but different pipeline ids coexist, for
     * example id "a" with pipeline "p1" and with "p2".
     */
    public DataBlock putDataBlock(@NonNull DataBlock block) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("add %s", block.getSimpleInfo());
        }

        block.setBlockManager(this);

        return dataBlocks.put(DataBlockHelper.createKey(block.getBlockId(), block.getPipelineId()), block);
    }

    /**
     * Like putUiBlock, returns any displaced pipeline block without cleaning it up.
     */
    public PipelineBlock putPipelineBlock(@NonNull PipelineBlock block) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("add %s", block.getSimpleInfo());
        }

        block.setBlockManager(this);

        return pipelineBlocks.put(block.getBlockId(), block);
    }

    public Block remove(@NonNull Block block) {
        // A data block is stored under its id together with its pipeline id.
        return remove(block instanceof DataBlock
                ? DataBlockHelper.createKey(block.getBlockId(), ((DataBlock) block).getPipelineId())
                : block.getBlockId());
    }

    /**
     * Checks the UI, data and pipeline maps in that order and removes from the first that holds
     * the key; data blocks need the composite key, so pass the block itself or build it with
     * DataBlockHelper.createKey. cleanUp is not called on the removed block, and an empty id
     * returns null.
     */
    public Block remove(@NonNull String blockId) {
        Block block = null;
        if (!TextUtils.isEmpty(blockId)) {
            if (uiBlocks.containsKey(blockId)) {
                block = uiBlocks.remove(blockId);
            } else if (dataBlocks.containsKey(blockId)) {
                block = dataBlocks.remove(blockId);
            } else if (pipelineBlocks.containsKey(blockId)) {
                block = pipelineBlocks.remove(blockId);
            }

            if (block != null) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("removed %s", block);
                }
            } else {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("cannot find block by block ID: %s", blockId);
                }
            }
        }

        return block;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " <mActivity=" + activity + ", mFragment=" + fragment
                + ", mOwnerUid=" + ownerUid
                + ", uiBlockLength=" + uiBlocks.size() + ", uiBlockIds=" + uiBlocks.keySet()
                + ", dataBlockLength=" + dataBlocks.size() + ", dataBlockIds=" + dataBlocks.keySet()
                + ", pipelineBlockLength=" + pipelineBlocks.size() + ", pipelineBlockIds="
                + pipelineBlocks.keySet()
                + ">";
    }


    /**
     * Every block's cleanUp runs before the maps are emptied; the manager itself stays in the
     * static map unless an unset method called this.
     */
    public void clear() {
        for (Block b : uiBlocks.values()) {
            b.cleanUp();
        }

        for (Block b : dataBlocks.values()) {
            b.cleanUp();
        }

        for (Block b : pipelineBlocks.values()) {
            b.cleanUp();
        }

        uiBlocks.clear();
        dataBlocks.clear();
        pipelineBlocks.clear();

        // Logs the sizes after clearing, which should all be zero.
        if (AlradexLog.DEBUG) {
            AlradexLog.d("<UiBlockMap len=" + uiBlocks.size()
                    + ", mDataBlockMapLength=" + dataBlocks.size()
                    + ", mPipelineBlockLength=" + pipelineBlocks.size()
                    + ">");
        }
    }

}
