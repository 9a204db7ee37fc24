/*
 * Shows one boolean field of a data item as a label next to a checkbox. The constructors inflate
 * the layout given by getLayout into this frame, then look up its text and check views.
 * setItemFieldInfo stores the field info, uses its id as this view's id, picks the label, and
 * applies the starting value. getValue reads the checkbox state back when the form is collected.
 * The lifecycle callbacks and the load listener do nothing for this field.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;

public class BooleanDataItemField extends FrameLayout implements CompoundButton.OnCheckedChangeListener,
        DataItemField<DataItemFieldInfo> {
    protected DataItemFieldInfo mFieldInfo;
    private TextView titleView;
    private CheckBox checkBox;

    public BooleanDataItemField(Context context) {
        this(context, null);
    }

    public BooleanDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BooleanDataItemField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initialize runs inside the constructor. A subclass that overrides initialize or
        // getLayout therefore runs before its own field initializers have run.
        initialize(context);
    }

    protected void initialize(Context context) {
        // The layout is attached to this frame, and it must contain views with the ids text and
        // check. Without them, the next lines get null and the listener call fails.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        titleView = findViewById(R.id.text);
        checkBox = findViewById(R.id.check);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo fieldInfo, @Nullable Object value) {
        mFieldInfo = fieldInfo;
        // Taking the field's id as the view id lets a parent find this field view by the field it
        // shows.
        setId(mFieldInfo.getId());
        // The alias is preferred and the name is used when the alias is null or empty. For
        // example, alias "" with name "active" shows "active".
        titleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());
        setValue(value);
    }

    @Override
    @Nullable
    public DataItemFieldInfo getDataItemFieldInfo() {
        return null;
    }

    @Override
    @Nullable
    public Object getValue() {
        // The checkbox state is boxed into a Boolean, so callers get true or false rather than
        // null.
        return checkBox.isChecked();
    }

    @Override
    public void setValue(Object value) {
        // Any value that isn't a Boolean leaves the current check state unchanged. For example,
        // the string "true" is ignored.
        if (value == null || !(value instanceof Boolean)) {
            return;
        }
        checkBox.setChecked((boolean) value);
    }

    @Override
    public void setTitleEnabled(boolean enabled) {
    }

    @Override
    public int getLayout() {
        return R.layout.boolean_record_field_layout;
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

    @Override
    @NonNull
    public View getView() {
        // The frame itself is the field's view, so the caller can add it directly to a form.
        return this;
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener onLoadCompleteListener) {
    }
}
