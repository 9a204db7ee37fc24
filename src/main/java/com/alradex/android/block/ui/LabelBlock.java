/*
 * A text view that takes part in the block system as a UiBlock. It reads its label, hint and
 * scroll flag from XML attributes, and keeps layout values in percent and pixels that other code
 * assigns. Clicks go to an optional listener, and context menus go to a handler that is registered
 * with the block manager's activity. Incoming messages are re-run on the activity's UI thread
 * through an inner handler that turns a call request's first argument into extras.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.Size;
import com.alradex.android.util.Utils;

public class LabelBlock extends AppCompatTextView implements UiBlock {

    BlockManager blockManager;

    /**
     * These position and size values are only stored here and returned by the getters and
     * toString; nothing in this class uses them for layout.
     */
    float xInPercent;

    float yInPercent;

    float widthInPercent;
    float heightInPercent;

    int widthInPixels;
    int heightInPixels;

    /**
     * Set once during construction from the base attributes and returned by getBlockId.
     */
    String blockId;

    /**
     * Both stay null until registered, and every use checks for null, so an unregistered block
     * ignores menu events and reports clicks as unhandled.
     */
    private ContextMenuHandler contextMenuHandler;
    private UiBlock.OnUiBlockClickListener clickListener;

    public LabelBlock(Context context) {
        this(context, null);
    }

    public LabelBlock(Context context, AttributeSet attrs) {
        // Passing the platform textViewStyle as the default style gives the block the same base
        // look as a plain TextView when no style is set.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LabelBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs after the superclass constructor and this class's field initializers, but a
        // subclass that overrides arrangeBlock runs it before its own field initializers have been
        // assigned.
        arrangeBlock(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The helper is called on every attach, after the superclass has finished attaching.
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {

        // The shared attributes are read first; that step returns the block id, which is kept for
        // getBlockId and the log output.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabelBlock,
                defStyleAttr, 0);

        CharSequence text = typedArray.getText(R.styleable.LabelBlock_block_textResId);
        // XML text goes through setLabel, so it gets the same HTML handling as text set from code.
        setLabel(text);

        CharSequence hint = typedArray.getText(R.styleable.LabelBlock_block_hintResId);
        setHint(hint);

        boolean canScroll = typedArray.getBoolean(R.styleable.LabelBlock_block_textScrollable, false);
        // Scrolling is opt-in; without a movement method, text that does not fit cannot be
        // scrolled into view.
        if (canScroll) {
            setMovementMethod(new ScrollingMovementMethod());
        }

        // The TypedArray must be recycled once all values are read; nothing is read from it after
        // this point.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Non-empty text is converted by Utils.htmlText and then turned into a String, so only the
     * characters reach the view and no styling spans survive. Null or empty text is set unchanged,
     * which clears the label.
     */
    public void setLabel(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            setText(Utils.htmlText(text.toString(), 0).toString());
        } else {
            setText(text);
        }
    }

    /**
     * Copies whatever CharSequence the view holds, spanned or not, into a plain String.
     */
    public String getTextAsString() {
        return new StringBuilder(getText()).toString();
    }

    /**
     * Reused by every measurement, so getOccupiedTextSize allocates only the returned Size.
     */
    private Rect textBounds = new Rect();

    public Size getOccupiedTextSize() {
        String text = getTextAsString();
        // Measures the whole text as one run with the current paint, so it ignores line wrapping
        // and padding. The result is the tight pixel box around the drawn glyphs.
        getPaint().getTextBounds(text, 0, text.length(), textBounds);

        AlradexLog.d("** text height: %s, width: %s", textBounds.height(), textBounds.width());

        return new Size(textBounds.width(), textBounds.height());
    }

    /**
     * This is the font's recommended distance between lines for the current text size; any extra
     * spacing set on the view is not included.
     */
    public float getLineSpacing() {
        return getPaint().getFontSpacing();
    }

    @Override
    public void onAttachedToActivity() {
    }

    @Override
    public int getViewId() {
        return getId();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @Override
    @NonNull
    public String getBlockId() {
        return blockId;
    }

    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable, which does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * A label has no dependency: the setter ignores its argument and getDependency always returns
     * null.
     */
    @Override
    public void setDependency(UiBlock uiBlock) {

    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean handleOnClickUiBlock() {
        // Returns false when no listener is set; otherwise the listener's own result decides
        // whether the click counts as handled.
        return clickListener != null && clickListener.onUiBlockClick(this);
    }

    /**
     * Action modes are not supported here; both calls do nothing.
     */
    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callback) {
    }

    @Override
    public void unregisterContextActionMode() {

    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        // The handler is stored even when the view cannot be registered yet. If no block manager
        // or activity exists at this point, the view is not registered with the activity here, so
        // this call should follow setBlockManager.
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null) {
            if (blockManager.getActivity() != null) {
                blockManager.getActivity().registerForContextMenu(this);
            }
        }
    }

    @Override
    public void unregisterForContextMenu() {
        // The handler is cleared first, so menu events that still arrive are ignored even when
        // there is no activity to unregister from.
        this.contextMenuHandler = null;
        if (blockManager != null) {
            if (blockManager.getActivity() != null) {
                blockManager.getActivity().unregisterForContextMenu(this);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu) {
        if (contextMenuHandler != null) {
            contextMenuHandler.createContextMenu(contextMenu);
        }
    }

    @Override
    public void onContextItemSelected(MenuItem menuItem) {
        if (contextMenuHandler != null) {
            contextMenuHandler.contextItemSelected(menuItem);
        }
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        AlradexBaseActivity activity = msg.getActivity();
        // Messages that arrive while the activity is finishing are dropped.
        if (!activity.isFinishing()) {
            // runOnUiThread runs the handler at once when already on the UI thread and otherwise
            // queues it, so the work may happen after this method returns.
            activity.runOnUiThread(new PhoneArgHandler(msg));
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void printInfo() {
        // The string is built only when AlradexLog.DEBUG is set, since toString reads several view
        // properties.
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // Example: a block with id "title" gives "com.alradex.android.block.ui.LabelBlock
        // (title)", or the subclass name for a subclass.
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mBlockId=" + blockId +
                ", mViewId=" + getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mXInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ", mLabel=" + getText() +
                ", mTextColor=" + getTextColors() +
                ", mTextSize=" + getTextSize() + ">";
    }

    /**
     * Its handleMessage returns true only when a call message lacks a usable String argument.
     */
    private class PhoneArgHandler extends MessageHandler {

        private PhoneArgHandler(Message msg) {
            super(msg);
        }

        @Override
        protected boolean handleMessage(Message msg) {
            boolean disableDefaultAction = false;
            switch (msg.getType()) {
                case MessageType.CALL:
                    Object object = msg.getArgumentAtIndex(0);
                    // The first argument must be a String. Its text is stored under the "phone"
                    // key in a new Bundle that is set as the message extras, so an argument "555"
                    // gives extras with phone=555 and a result of false.
                    if (object != null && object instanceof String) {
                        String phoneString = String.valueOf(object);
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", phoneString);
                        msg.setExtras(bundle);
                    } else {
                        // A null or non-String first argument, such as an Integer, returns true.
                        disableDefaultAction = true;
                    }
                    break;
                // Other message types pass through untouched and return false.
                default:
                    break;
            }
            return disableDefaultAction;
        }
    }
}
