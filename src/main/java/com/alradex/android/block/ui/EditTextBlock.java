/*
 * A text input block that wraps an EditText inside a TextInputLayout, moves the field's hint up to
 * the layout's floating label, and reacts to typing. On each text change it shows or hides a clear
 * icon on the right, checks email input, and, when the block's message is of type SEARCH_DATA,
 * sends the text as a query 300 ms after typing pauses. The order of construction matters:
 * arrangeBlock must create mWrappedEditText before initialize reads its hint, and before
 * setUseDefaultHandler and setUseClear attach listeners to it. The percent and pixel fields only
 * store values for the UiBlock contract, and cleanUp stops the query handler.
 */
package com.alradex.android.block.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.WeakReferencedHandler;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.MessageHandlerUtils;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.Utils;

@SuppressWarnings("unused")
public class EditTextBlock extends TextInputLayout implements UiBlock, TextWatcher {
    /**
     * How long typing must pause before a search query is sent; each new keystroke restarts this
     * wait.
     */
    private static final long queryDelayMillis = 300L;
    /**
     * The what code of the one kind of delayed message that queryHandler posts and
     * QueryWeakHandler handles.
     */
    private static final int queryMessageWhat = 1;

    private Drawable clearButtonDrawable;
    private ContextMenuHandler contextMenuHandler;
    BlockManager blockManager;
    String blockId;
    int widthInPixels;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int heightInPixels;
    /**
     * True while the email error is showing, so that further invalid keystrokes don't set the same
     * error again; it is reset on valid, empty or non-email input.
     */
    private boolean emailErrorShown;

    /**
     * Field initializers run before the constructor body, so this handler exists before any text
     * watcher can call sendQueryDelayed.
     */
    private Handler queryHandler = new Handler(new QueryWeakHandler(this));

    /**
     * Set by setupEditText inside arrangeBlock; in edit-mode preview the constructor returns
     * first, so this stays null.
     */
    protected EditText mWrappedEditText;
    private boolean useClear;

    /**
     * In the layout editor's preview the constructor stops after super, so nothing is built;
     * arrangeBlock is passed 0 rather than defStyleAttr as its default style attribute.
     */
    public EditTextBlock(Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            return;
        }
        arrangeBlock(context, attrs, 0);
        initialize();
    }

    public EditTextBlock(Context context) {
        this(context, null);
    }

    public EditTextBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    @Override
    public void onAttachedToActivity() {

    }

    /**
     * The field is added as a child of this layout, which is where the TextInputLayout label and
     * error views attach to it.
     */
    private void setupEditText(Context context, AttributeSet attrs) {
        mWrappedEditText = createEditText(context, attrs);
        addView(mWrappedEditText);
    }

    /**
     * Overridable factory; the default builds a NoteEditText from the same attributes with the
     * platform editTextStyle, full width and wrapping its content's height.
     */
    protected EditText createEditText(Context context, AttributeSet attrs) {
        NoteEditText editText = new NoteEditText(context, attrs, android.R.attr.editTextStyle);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return editText;
    }

    /**
     * The edit text is built first because every later step here writes to it. Text color comes
     * from the LabelBlock styleable and falls back to black when none is set; the default error
     * handler is on and the clear button is off unless the attributes say otherwise. Each
     * TypedArray is recycled once it has been read.
     */
    protected void arrangeBlock(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        setupEditText(context, attrs);
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
        TypedArray labelAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabelBlock, defStyleAttr, 0);
        ColorStateList colors = labelAttrs.getColorStateList(R.styleable.LabelBlock_block_textColor);
        if (colors != null) {
            mWrappedEditText.setTextColor(colors);
        } else {
            mWrappedEditText.setTextColor(Color.BLACK);
        }
        labelAttrs.recycle();

        final TypedArray edittextStyle = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextBlock, defStyleAttr, 0);
        setUseDefaultHandler(edittextStyle.getBoolean(R.styleable.EditTextBlock_block_useDefaultErrorHandler, true));
        setUseClear(edittextStyle.getBoolean(R.styleable.EditTextBlock_block_useClear, false));
        edittextStyle.recycle();
    }

    /**
     * Moves the inner field's hint into the layout's label and clears it on the field so it is not
     * drawn twice.
     */
    protected void initialize() {
        setHint(mWrappedEditText.getHint());
        mWrappedEditText.setHint(null);
    }

    /**
     * Registering this block as the field's TextWatcher drives the clear icon, the email check and
     * search queries; with it off, typing triggers none of these.
     */
    public void setUseDefaultHandler(boolean useDefaultHandler) {
        if (useDefaultHandler) {
            mWrappedEditText.addTextChangedListener(this);
        } else {
            mWrappedEditText.removeTextChangedListener(this);
        }
    }

    /**
     * When enabled, focus changes show or hide the icon, and a touch released over the icon clears
     * the text. When disabled, the icon is hidden and the touch listener removed; the focus
     * listener stays, but updateClearButton does nothing while useClear is false.
     */
    public void setUseClear(boolean useClear) {
        this.useClear = useClear;
        if (useClear) {
            mWrappedEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus passes an empty string, so the icon hides even if the field
                    // still has text.
                    updateClearButton(hasFocus ? mWrappedEditText.getText() : "");
                }
            });
            mWrappedEditText.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (hasClearButton() && event.getAction() == MotionEvent.ACTION_UP) {
                        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                        // right-hand drawable where the clear icon sits.
                        final Drawable clearButton = mWrappedEditText.getCompoundDrawables()[2];
                        if (clearButton != null) {
                            final int x;
                            // Left edge of the clear icon in the field's own coordinates. For
                            // example, with width 1000, right padding 0 and an icon 42 wide, a
                            // tap at X 958 or more clears the text.
                            x = mWrappedEditText.getWidth() - mWrappedEditText.getPaddingRight()
                                    - clearButton.getBounds().width();
                            if (event.getX() >= (x)) {
                                mWrappedEditText.setText("");
                                // Returning true consumes the release so the field doesn't also
                                // handle it as a tap; touches elsewhere fall through with false.
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        } else {
            setClearButtonVisibility(false);
            mWrappedEditText.setOnTouchListener(null);
        }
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

    @NonNull
    @Override
    public String getBlockId() {
        return blockId;
    }

    /**
     * Percent and pixel geometry is kept for UiBlock callers; inside this class only toString
     * reads it.
     */
    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    @Override
    public void setXInPercent(float percent) {
        xInPercent = percent;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float percent) {
        yInPercent = percent;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float percent) {
        widthInPercent = percent;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float percent) {
        heightInPercent = percent;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int width) {
        widthInPixels = width;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int height) {
        heightInPixels = height;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundWithDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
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
     * Dependencies, click listeners and contextual action mode have no behavior here: setters do
     * nothing, and getters report null or false.
     */
    @Override
    public void setDependency(UiBlock dependency) {

    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {

    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {

    }

    @Override
    public void unregisterContextActionMode() {

    }

    /**
     * The handler is always stored, but the view is registered with the activity only when a block
     * manager with an activity is present, so this must follow setBlockManager to show a menu.
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        contextMenuHandler = null;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    /**
     * Menu creation and item selection go to the handler only while one is registered; after
     * unregisterForContextMenu both are ignored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        if (contextMenuHandler != null) {
            contextMenuHandler.createContextMenu(menu);
        }
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        if (contextMenuHandler != null) {
            contextMenuHandler.contextItemSelected(item);
        }
    }

    /**
     * Messages for a finishing activity are dropped; otherwise EditMessageHandler runs on the UI
     * thread. The message's activity is assumed non-null.
     */
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new EditMessageHandler(message));
        }
    }

    /**
     * Scans direct children for the first LinearLayout and returns its first child if that is a
     * TextView. The scan stops at that first LinearLayout even when it holds no TextView, and
     * returns null when there is none.
     */
    @Nullable
    private TextView findErrorTextView() {
        TextView errorTextView = null;
        for (int index = 0; index < getChildCount(); index++) {
            final View view = getChildAt(index);
            if (view instanceof LinearLayout) {
                final LinearLayout ll = (LinearLayout) view;
                View firstChild = ll.getChildAt(0);
                if (firstChild != null && firstChild instanceof TextView) {
                    errorTextView = (TextView) firstChild;
                }
                break;
            }
        }
        return errorTextView;
    }

    /**
     * For a null or empty error the error text view is hidden before super runs, so the area no
     * longer shows old text; any non-empty error goes straight to super.
     */
    @Override
    public void setError(@Nullable CharSequence error) {
        if (TextUtils.isEmpty(error)) {
            final TextView errorTextView = findErrorTextView();
            if (errorTextView != null) {
                errorTextView.setVisibility(GONE);
            }
        }
        super.setError(error);
    }

    /**
     * Disabling never reaches super.setErrorEnabled(false); it only clears the message through
     * setError(null), so the error area stays enabled.
     */
    @Override
    public void setErrorEnabled(boolean enabled) {
        if (enabled) {
            super.setErrorEnabled(true);
        } else {
            setError(null);
        }
    }

    /**
     * The input type must match exactly, so an email field with an added flag such as multi-line
     * falls to the default case, which clears errors. Empty text always clears the error and
     * resets the email flag.
     */
    private void checkInputType(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            emailErrorShown = false;
            setError(null);
        } else {
            switch (mWrappedEditText.getInputType()) {
                case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    validateEmail(s);
                    break;
                case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    // password input keeps its current error state
                    break;
                default:
                    emailErrorShown = false;
                    setError(null);
            }
        }
    }

    private void validateEmail(CharSequence s) {
        if (Utils.isValidEmail(s)) {
            emailErrorShown = false;
            setError(null);
        } else {
            if (!emailErrorShown) {
                emailErrorShown = true;
                setError(getContext().getString(R.string.uiblock_edittextblock_error_email_error));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * The clear icon and validation run on every change; a query is scheduled only when
     * MessageUtils returns a message for this block whose type is SEARCH_DATA.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        updateClearButton(charSequence);
        checkInputType(charSequence);
        final Message message = MessageUtils.getMessage(this);
        if (message != null) {
            final int messageType = message.getType();
            if (messageType == MessageType.SEARCH_DATA) {
                sendQueryDelayed(charSequence.toString());
            }
        }
    }

    /**
     * Removing the pending message first debounces typing: "c", "ca" and "cat" entered 100 ms
     * apart produce a single query, "cat", 300 ms after the last key.
     */
    private void sendQueryDelayed(String query) {
        queryHandler.removeMessages(queryMessageWhat);
        final android.os.Message msg = queryHandler.obtainMessage(queryMessageWhat);
        msg.obj = query;
        queryHandler.sendMessageDelayed(msg, queryDelayMillis);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Loaded once and then cached. It is sized as a square whose side is the field's text size in
     * pixels, read at first load, so a later text size change doesn't resize it. The bounds are
     * needed because setCompoundDrawables draws using the drawable's own bounds.
     */
    private Drawable getDefaultClearButton() {
        if (clearButtonDrawable == null) {
            clearButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_black, null);
            if (clearButtonDrawable != null) {
                final int clearWidth = (int) mWrappedEditText.getTextSize();
                clearButtonDrawable.setBounds(0, 0, clearWidth, clearWidth);
            }
        }
        return clearButtonDrawable;
    }

    private void updateClearButton(CharSequence sequence) {
        if (useClear) {
            setClearButtonVisibility(!TextUtils.isEmpty(sequence));
        }
    }

    /**
     * Changes the drawables only when the icon's presence actually changes; each call replaces all
     * four compound drawables, so any left, top or bottom drawable is removed too.
     */
    private void setClearButtonVisibility(boolean show) {
        if (show) {
            if (this.mWrappedEditText.getCompoundDrawables()[2] == null) {
                mWrappedEditText.setCompoundDrawables(null, null, getDefaultClearButton(), null);
            }
        } else {
            if (this.mWrappedEditText.getCompoundDrawables()[2] != null) {
                mWrappedEditText.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Touch handling treats the icon as present only if clear mode is on and a right drawable is
     * actually set.
     */
    private boolean hasClearButton() {
        return useClear && mWrappedEditText.getCompoundDrawables()[2] != null;
    }

    /**
     * Enabling or disabling is applied to both the layout and the inner field, so the field stops
     * accepting input along with the block.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.mWrappedEditText.setEnabled(enabled);
    }

    /**
     * These methods forward to the inner field so callers can treat the block like an EditText.
     */
    public Editable getText() {
        return this.mWrappedEditText.getText();
    }

    public void extendSelection(int index) {
        this.mWrappedEditText.extendSelection(index);
    }

    /**
     * Above API 22 this reports the inner field's class name to accessibility services; on older
     * versions it returns null.
     */
    @SuppressLint("NewApi")
    @Override
    public CharSequence getAccessibilityClassName() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? this.mWrappedEditText.getAccessibilityClassName() : null;
    }

    public void selectAll() {
        this.mWrappedEditText.selectAll();
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsis) {
        this.mWrappedEditText.setEllipsize(ellipsis);
    }

    public void setSelection(int start, int stop) {
        this.mWrappedEditText.setSelection(start, stop);
    }

    public void setSelection(int index) {
        mWrappedEditText.setSelection(index);
    }

    public void setText(CharSequence text) {
        this.mWrappedEditText.setText(text);
    }

    public void setText(CharSequence text, TextView.BufferType type) {
        this.mWrappedEditText.setText(text, type);
    }

    public void setOnEditorActionListener(@NonNull TextView.OnEditorActionListener listener) {
        this.mWrappedEditText.setOnEditorActionListener(listener);
    }

    public void setInputType(int type) {
        this.mWrappedEditText.setInputType(type);
    }

    public void addTextChangedListener(@NonNull TextWatcher watcher) {
        this.mWrappedEditText.addTextChangedListener(watcher);
    }

    /**
     * Passes the query handler to MessageHandlerUtils.quit, ending the delayed sends started by
     * sendQueryDelayed.
     */
    @Override
    public void cleanUp() {
        MessageHandlerUtils.quit(queryHandler);
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    /**
     * Produces, for example, "com.alradex.android.block.ui.EditTextBlock (search)" for a block id
     * of "search".
     */
    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    /**
     * The current text appears under the mLabel key, along with the inner field's colors and text
     * size.
     */
    @Override
    public String toString() {
        return this.getClass().getName() + " <" +
                "mBlockId=" + blockId +
                ", mViewId=" + getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ", mLabel=" + mWrappedEditText.getText() +
                ", mTextColor=" + mWrappedEditText.getTextColors() +
                ", mTextSize=" + mWrappedEditText.getTextSize() + ">";
    }

    /**
     * No message type has a case yet, so handleMessage always returns false.
     */
    private class EditMessageHandler extends MessageHandler {
        private EditMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean handled = false;
            switch (message.getType()) {
                default:
                    break;
            }
            return handled;
        }
    }

    /**
     * On what 1, the query string from msg.obj goes into a Bundle under "__query" and is sent
     * through MessageHelper with this block as its source; any other code is left unhandled.
     */
    private class QueryWeakHandler extends WeakReferencedHandler {
        private QueryWeakHandler(Object referencedObject) {
            super(referencedObject);
        }

        @Override
        public boolean handleMessage(android.os.Message msg) {
            boolean handled = false;
            switch (msg.what) {
                case queryMessageWhat:
                    Bundle data = new Bundle();
                    data.putString("__query", (String) msg.obj);
                    MessageHelper.sendMessage(EditTextBlock.this, data);
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
    }
}
