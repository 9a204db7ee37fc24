/*
 * Shows a read-only date field: a title taken from the field info, and a text view holding either
 * a human-readable rendering of an ISO date string or a placeholder. setItemFieldInfo sets the
 * view id, title and value. deploy then pads the view, adds it to a parent and returns that id.
 * The raw string is kept only when it renders to non-empty text. The lifecycle and load-complete
 * hooks are no-ops.
 */
package com.alradex.android.block.data.dataitem.date;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.util.DateTimeUtils;

public class DateDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo>,
		DataItemFieldDeploymentTarget {

	private TextView dateView;
	private String value;

	protected DataItemFieldInfo mFieldInfo;
	protected TextView mTitleView;

	public DateDataItemField(Context context) {
		this(context, null);
	}

	public DateDataItemField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// initialize is overridable and called from here, so a subclass's version runs before that
		// subclass's own field initializers.
		initialize(context);
	}

	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		mTitleView = findViewById(R.id.title);
		dateView = findViewById(R.id.date);
	}


	@Override
	public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
		// The id returned below is the one assigned in setItemFieldInfo, so that call must come
		// first for a meaningful result.
		DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
		viewToDeployOn.addView(this);
		return getId();
	}

	@Override
	public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
		mFieldInfo = field;
		setId(mFieldInfo.getId());
		setTitleEnabled(mFieldInfo.displayAlias());
		// A null or empty alias falls back to the field name; title visibility comes from
		// displayAlias, not from whether an alias exists.
		mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ?
				mFieldInfo.getName() : mFieldInfo.getAlias());

		setValue(value);
	}

	@Nullable
	@Override
	public DataItemFieldInfo getDataItemFieldInfo() {
		return mFieldInfo;
	}

	@Nullable
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		String humanReadableValue = null;
		if(value != null && value instanceof String) {
			humanReadableValue = DateTimeUtils.getHumanReadableDate((String) value);
		}
		// Only input that renders to non-empty text is stored. Null, a non-String or an
		// unrenderable string stores null and shows the placeholder in the description color, so
		// getValue returns either null or a string that rendered.
		if(!TextUtils.isEmpty(humanReadableValue)) {
			this.value = (String) value;
			dateView.setTextColor(ContextCompat.getColor(getContext(), R.color.textContent));
			dateView.setText(humanReadableValue);
		} else {
			this.value = null;
			dateView.setTextColor(ContextCompat.getColor(getContext(), R.color.textDescription));
			dateView.setText(R.string.data_item_field_empty);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.date_data_item_field_layout;
	}

	@Override
	@NonNull
	public View getView() {
		return this;
	}

	@Override
	public void setTitleEnabled(boolean enabled) {
		mTitleView.setVisibility(enabled ? VISIBLE : GONE);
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
	public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener l) {
		// ignore.
	}
}
