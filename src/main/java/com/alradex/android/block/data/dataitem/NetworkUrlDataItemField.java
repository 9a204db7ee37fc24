/*
 * A FrameLayout that implements DataItemField with no behaviour of its own. Each interface method
 * is empty or returns a fixed value, so the view stores no field info, value or listener. The
 * constructors chain to the three-argument one, which calls initialize after the superclass
 * constructor. A subclass override of initialize therefore runs before the subclass's own field
 * initializers.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alradex.android.block.data.DataItemFieldInfo;

public class NetworkUrlDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo> {

    /**
     * Constructor.
     *
     * @param context Context
     */
    public NetworkUrlDataItemField(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public NetworkUrlDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      Context
     * @param attrs        Attributes
     * @param defStyleAttr Style Attributes
     */
    public NetworkUrlDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Initializes this view.
     *
     * @param context Context
     */
    protected void initialize(Context context) {
    }

    @Override
    public void setTitleEnabled(boolean enabled) {
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        // Always returns null, even after setItemFieldInfo, because nothing is stored.
        return null;
    }

    @Nullable
    @Override
    public Object getValue() {
        // Always returns null; setValue does not store the value it is given.
        return null;
    }

    @Override
    public void setValue(Object value) {
    }

    @Override
    public int getLayout() {
        // Returns 0, so no layout resource is named for this view.
        return 0;
    }

    @NonNull
    @Override
    public View getView() {
        // Returns the frame itself, so callers such as setPaddingForOrdinaryField apply layout
        // params and padding directly to it.
        return this;
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener l) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
