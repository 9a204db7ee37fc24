package com.alradex.android.block.ui;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.View;

import com.alradex.android.block.Block;
import com.alradex.android.message.Message;

/**
 * Interface for a UI element of a block.
 *
 */
public interface UiBlock extends Block, ContextMenuHandler.ContextMenuListener {

    /**
     * Calls this method to listen to the click event for UI block even
     *
     * @param listener An implementation for {@link OnUiBlockClickListener}
     */
    void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener listener);

    /**
     * Forces to run onClick event listener
     */
    boolean handleOnClickUiBlock();

    /**
     * Registers {@link ActionMode.Callback} for ActionMode flow.
     */
    void registerForContextActionMode(@NonNull ActionMode.Callback callBack);

    /**
     * Removes defined {@link ActionMode.Callback} from its member.
     */
    void unregisterContextActionMode();

    /**
     * Called when the {@link android.app.Activity} attached this block.
     */
    void onAttachedToActivity();

    /**
     * Gets the view ID of the UI Block
     */
    int getViewId();

    /**
     * Gets the view element of a UI block.
     * @return the UI block itself, should be a {@link android.view.View} class.
     */
    View getView();

    /**
     * Gets the left-top x-axis location of a UI block in the screen.
     */
    float getXInPercent();

    /** Sets the left-top x-axis location of a UI block in the screen. */
    void setXInPercent(float x);

    /** Gets the left-top y-axis location of a UI block in the screen. */
    float getYInPercent();

    /** Sets the left-top y-axis location of a UI block in the screen. */
    void setYInPercent(float y);

    /** Gets the width of a UI block in percentage */
    float getWidthInPercent();

    /** Sets the width of a UI block in percentage. */
    void setWidthInPercent(float width);

    /** Gets the height of a UI block in percentage */
    float getHeightInPercent();

    /** Sets the height of a UI block in percentage. */
    void setHeightInPercent(float height);

    /** Gets the width of a UI block in pixels */
    int getWidthInPixels();

    /** Sets the width of a UI block in pixels */
    void setWidthInPixels(int width);

    /** Gets the height of a UI block in pixels */
    int getHeightInPixels();

    /** Sets the height of a UI block in pixels */
    void setHeightInPixels(int height);

    /**
     * Sets the background of a UI block via drawable object
     */
    void setBackgroundWithDrawable(Drawable drawable);

    /**
     * Sets the background of a UI block via color code
     */
    void setBackgroundWithColor(int color);

    /**
     * Sets the background of a UI block via resource
     */
    void setBackgroundWithResource(int resourceId);

    /**
     * Get the drawable used in the background of a UI block
     */
    Drawable getBackgroundDrawable();

    /**
     * Sets a dependency between UI blocks.
     * @param uiBlock UiBlock instance for creating a dependency relation for the instance
     */
    void setDependency(UiBlock uiBlock);

    /**
     * Retrieves a dependent UI block.
     * @return dependent UI block for the instance
     */
    @Nullable
    UiBlock getDependency();

    /**
     * Registers a specific ContextMenuHandler object
     * @param menuHandler ContextMenuHandler object handling {@link ContextMenuHandler.ContextMenuListener} events
     */
    void registerForContextMenu(@NonNull ContextMenuHandler menuHandler);

    /**
     * Unregisters a specific ContextMenuHandler object
     */
    void unregisterForContextMenu();

    /**
     * Handles received message and processes it in Android UI context (UI thread)
     * @param message incoming message instance for the block
     */
    void handleMessage(@NonNull Message message);

    /**
     * Interface for handling {@link UiBlock} event via {@link OnUiBlockClickListener#onUiBlockClick(UiBlock)}
     */
    interface OnUiBlockClickListener {
        /**
         * The blocks in this package that ignore setOnUiBlockClickListener never call this.
         */
        boolean onUiBlockClick(UiBlock uiBlock);
    }

    /**
     * A UI block attributes class.
     */
    abstract class UiBlockAttributes extends BlockAttributes {
        /**
         * The UI block is handed unchanged to BlockAttributes, which these attributes describe.
         */
        public UiBlockAttributes(UiBlock uiBlock) {
            super(uiBlock);
        }
    }
}
