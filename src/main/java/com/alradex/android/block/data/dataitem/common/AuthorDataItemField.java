/*
 * Renders a data item's author as a user name and circular avatar, and places itself inside a host
 * layout according to a deployment mode. The constructor inflates the layout and wires clicks,
 * except in edit mode. setItemFieldInfo stores the field info and passes the value to setValue,
 * which accepts only a DataItem and then fills the name and photo. deploy picks RelativeLayout
 * rules, a text color and padding from the mode and from sibling fields already in the host, adds
 * the view and returns its id. Clicks on the name or avatar reach an optional profile listener
 * only after an item is set, and the lifecycle hooks do nothing.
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
import android.webkit.URLUtil;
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
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.Utils;
import com.bumptech.glide.RequestManager;

public class AuthorDataItemField extends FrameLayout implements View.OnClickListener, DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

    private CircleImageBlock avatarImage;
    private TextView userNameView;

    /**
     * Null until setValue receives a DataItem; onClick treats null as "not ready", and
     * showUserName and loadAuthorPhoto read the author from it.
     */
    private DataItem dataItem;
    private RequestManager glideRequestManager;
    private OnProfileClickListener profileClickListener;
    protected DataItemFieldInfo mFieldInfo;

    public AuthorDataItemField(Context context) {
        this(context, null);
    }

    public AuthorDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthorDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In edit mode (layout preview) nothing is inflated and no id is set, so the child view
        // fields stay null and the field is only usable outside edit mode.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        glideRequestManager = ImageUtils.getGlideRequestManager(context);
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        avatarImage = findViewById(R.id.image);
        avatarImage.setOnClickListener(this);
        userNameView = findViewById(R.id.username);
        userNameView.setOnClickListener(this);
        // The fixed id lets CreatedDateDataItemField and OptionsDataItemField find this field in
        // the host and anchor to it; deploy also returns it.
        setId(R.id.data_item_author);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_author_layout;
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
        // Null or any non-DataItem value is ignored, and the item shown before stays on screen;
        // name and photo refresh only when a DataItem arrives.
        if (value == null || !(value instanceof DataItem)) {
            return;
        }

        dataItem = (DataItem) value;
        showUserName();
        loadAuthorPhoto();
    }

    @Override
    @NonNull
    public final View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean b) {

    }

    private void showUserName() {
        // Expects the item to carry an author; the user name is shown exactly as returned.
        userNameView.setText(dataItem.getAuthor().getUserName());
    }

    private void loadAuthorPhoto() {
        User author = dataItem.getAuthor();
        // Only http or https URLs are handed to ProfileHelper for loading; any other photo value
        // shows the bundled default avatar instead.
        if (URLUtil.isNetworkUrl(author.getPhoto())) {
            ProfileHelper.bindPhotoOnView(getContext(), author.getPhoto(), avatarImage, true, null);
        } else {
            avatarImage.setImageResource(R.drawable.ic_detail_author_default);
        }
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

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        // The params object is set on the view first and changed by addRule afterwards, which
        // works because the view holds this same object; these are RelativeLayout rules, so they
        // only position the view in a RelativeLayout host.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        int paddingStart = getResources().getDimensionPixelSize(R.dimen.dataItemMarginStart);
        int paddingEnd = getResources().getDimensionPixelSize(R.dimen.dataItemMarginEnd);
        int paddingTop = 0, paddingBottom = 0;
        // A mode that matches no case adds no rule, keeps top and bottom padding at 0 and leaves
        // the text color unchanged.
        switch (mode) {
            case DataItemFieldDeployer.Deployment.PLAIN:
                userNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.dataItemAuthorUserNameNoHeader,
                        null));
                // The lookup only sees fields already added to the host, so in PLAIN mode the
                // author sits below the date only if the date field was deployed first; otherwise
                // it takes the top slot.
                if (viewToDeployOn.findViewById(R.id.data_item_created_date) != null) {
                    params.addRule(RelativeLayout.BELOW, R.id.data_item_created_date);
                    paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginTopNoHeader);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Example: a 16px margin plus a 56px action bar gives 72px, and a 24px status
                    // bar brings it to 96px.
                    paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginTopHeader) + Utils.getAttrPixels(getContext(), R.attr.actionBarSize);
                    // The status bar height is added only when the host is a AlradexBaseActivity.
                    if (getContext() instanceof AlradexBaseActivity) {
                        paddingTop += ((AlradexBaseActivity) getContext()).getStatusBarHeight();
                    }
                }
                paddingBottom = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginBottomNoHeader);
                break;
            case DataItemFieldDeployer.Deployment.ARTICLE:
                userNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.dataItemAuthorUserNameNoHeader,
                        null));
                // ARTICLE anchors below the title id without first checking that a title is in the
                // host.
                params.addRule(RelativeLayout.BELOW, R.id.data_item_title);
                paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginTopHeader);
                paddingBottom = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginBottomNoHeader);
                break;
            case DataItemFieldDeployer.Deployment.IMAGE:
            // Both header modes use the header text color and align the author's bottom with the
            // header group, so it sits on the header's lower edge.
            case DataItemFieldDeployer.Deployment.STYLED_ARTICLE: {
                userNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.dataItemAuthorUserNameHeader,
                        null));
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.data_item_header_group);
                paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginTopHeader);
                paddingBottom = getResources().getDimensionPixelSize(R.dimen.dataItemAuthorMarginBottomHeader);
                break;
            }
        }
        // Relative padding, so start and end follow the layout direction in right-to-left locales.
        ViewCompat.setPaddingRelative(this, paddingStart, paddingTop, paddingEnd, paddingBottom);
        viewToDeployOn.addView(this);
        // Returns this view's id (data_item_author), so later fields can anchor to it.
        return getId();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before any DataItem has been set are ignored.
        if (dataItem == null) {
            return;
        }

        final int id = v.getId();
        // The name and the avatar both trigger the same profile callback; with no listener set the
        // click does nothing.
        if (id == R.id.username || id == R.id.image) {
            if (null != profileClickListener) {
                profileClickListener.onProfileClick();
            }
        }
    }

    public interface OnProfileClickListener {
        void onProfileClick();
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null turns the callback
     * off.
     */
    public void setOnProfileClickListener(OnProfileClickListener listener) {
        profileClickListener = listener;
    }
}
