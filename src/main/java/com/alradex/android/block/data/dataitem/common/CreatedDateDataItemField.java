/*
 * Shows a data item's creation date as human-readable text and positions itself in a host layout
 * for a given deployment mode. Construction inflates the layout and assigns a fixed id, except in
 * edit mode. setItemFieldInfo records the field info and hands the value to setValue, which
 * accepts only a DataItem and formats its created time. deploy chooses RelativeLayout rules, text
 * color and padding, either at the top of the host or in relation to the header group and an
 * already deployed author field, then adds itself and returns its id.
 */
package com.alradex.android.block.data.dataitem.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldDeployer;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.util.DateTimeUtils;
import com.alradex.android.util.Utils;

public class CreatedDateDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

    private TextView dateView;
    private DataItem dataItem;
    protected DataItemFieldInfo mFieldInfo;

    public CreatedDateDataItemField(Context context) {
        this(context, null);
    }

    public CreatedDateDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreatedDateDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Edit mode skips inflation and id assignment, leaving dateView null, so the field only
        // works outside layout previews.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        dateView = findViewById(R.id.date);
        // AuthorDataItemField (PLAIN mode) and OptionsDataItemField look up this id to anchor
        // below the date; deploy returns it too.
        setId(R.id.data_item_created_date);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_created_date_layout;
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo f, @Nullable Object value) {
        mFieldInfo = f;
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
        return dataItem;
    }

    @Override
    public void setValue(Object value) {
        // Null or non-DataItem values are ignored and the previously shown date remains.
        if (value == null || !(value instanceof DataItem)) {
            return;
        }

        dataItem = (DataItem) value;
        updateDateText();
    }

    @Override
    @NonNull
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean enabled) {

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
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {

    }

    private void updateDateText() {
        // The text is set once per setValue call; nothing here refreshes it later, for example as
        // time passes.
        dateView.setText(DateTimeUtils.getHumanReadableDate(dataItem.getCreated()));
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        // The rules added below go into the same params object already set on the view; they only
        // apply when the host is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        int paddingStart = getResources().getDimensionPixelSize(R.dimen.dataItemMarginStart);
        int paddingEnd = getResources().getDimensionPixelSize(R.dimen.dataItemMarginEnd);
        int paddingTop = 0, paddingBottom = 0;
        // For an unmatched mode no rule is added, top and bottom padding stay 0 and the text keeps
        // its layout color.
        switch (mode) {
            case DataItemFieldDeployer.Deployment.PLAIN:
            case DataItemFieldDeployer.Deployment.ARTICLE:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Margin plus action bar height, plus the status bar height when hosted by
                // AlradexBaseActivity.
                paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginTopHeader) + Utils.getAttrPixels(getContext(), R.attr.actionBarSize);
                if (getContext() instanceof AlradexBaseActivity) {
                    paddingTop += ((AlradexBaseActivity) getContext()).getStatusBarHeight();
                }
                dateView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.dataItemDateNoHeader,
                        null));
                break;
            case DataItemFieldDeployer.Deployment.IMAGE:
            case DataItemFieldDeployer.Deployment.STYLED_ARTICLE:
                // The check only finds an author field that was added before this one, so the date
                // stacks above the author only when the author was deployed first.
                if (viewToDeployOn.findViewById(R.id.data_item_author) != null) {
                    params.addRule(RelativeLayout.ABOVE, R.id.data_item_author);
                } else {
                    // With no author in the host the date takes the header group's bottom edge
                    // itself and adds its own bottom padding in the author's place.
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.data_item_header_group);
                    paddingBottom = getResources().getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginBottomHeaderNoAuthor);
                }
                dateView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.dataItemDateHeader,
                        null));
                break;
        }
        // Start and end padding follow the layout direction, so they swap sides in right-to-left
        // locales.
        ViewCompat.setPaddingRelative(this, paddingStart, paddingTop, paddingEnd, paddingBottom);
        viewToDeployOn.addView(this);
        // Returns data_item_created_date, the id set in initialize.
        return getId();
    }
}
