/*
 * Read-only view of a call entry. It parses a JSON string that holds an "options" object and a
 * "value" string, shows a name, a formatted number and an image, and on tap sends a CALL message
 * with the number. setValue fills callData and callOptions. When callOptions has useCommonNumber
 * set, its name, number and image take precedence over callData in the display, in updateImage and
 * in onClick alike. setErrorView is the fallback when neither can be shown. initialize and
 * setErrorView are protected hooks that a subclass may replace, and initialize runs from the
 * constructor through the overridable getLayout.
 */
package com.alradex.android.block.data.dataitem.call;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.call.CallData;
import com.alradex.android.service.call.CallOptions;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDataItemField extends FrameLayout
    implements View.OnClickListener, DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

    /**
     * Assigned by setItemFieldInfo and null until then.
     */
    protected DataItemFieldInfo mFieldInfo;

    protected TextView mTitleView;
    private TextView nameView;
    private TextView numberView;
    private View defaultImageView;
    private CircleImageBlock imageView;

    /**
     * Both parsed parts are cleared at the start of every setValue and either may stay null;
     * display and onClick read them in the same precedence order.
     */
    private CallData callData;
    private CallOptions callOptions;

    public CallDataItemField(Context context) {
        this(context, null);
    }

    public CallDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In a layout editor preview nothing is inflated, so the view fields stay null there.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        // The whole call group is the tap target and routes to onClick.
        findViewById(R.id.call_group).setOnClickListener(this);
        mTitleView = findViewById(R.id.title);
        mTitleView.setText(null);

        nameView = findViewById(R.id.name);
        numberView = findViewById(R.id.number);

        defaultImageView = findViewById(R.id.default_image);
        imageView = findViewById(R.id.image);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_call_layout;
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo fieldInfo, @Nullable Object value) {
        mFieldInfo = fieldInfo;
        // The view id comes from the field info, and deploy later returns it.
        setId(mFieldInfo.getId());

        setTitleEnabled(mFieldInfo.displayAlias());
        // A non-empty alias wins; an empty or null alias falls back to the field name.
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());
        setValue(value);
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return mFieldInfo;
    }

    @NonNull
    @Override
    public final View getView() {
        return this;
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {
        // nop
    }

    @Override
    public void setTitleEnabled(boolean enable) {
        mTitleView.setVisibility(enable ? VISIBLE : GONE);
    }

    @Nullable
    @Override
    public Object getValue() {
        // Returns the parsed CallData object, not the input string, and null when nothing was
        // parsed.
        return callData;
    }

    @Override
    public void setValue(Object data) {

        // Resetting first keeps data from an earlier value from surviving a failed parse.
        callData = null;
        callOptions = null;

        if (data == null || !(data instanceof String)) {
            setErrorView();
            return;
        }

        JSONObject object;
        try {
            object = new JSONObject(String.valueOf(data));
        } catch (JSONException e) {
            setErrorView();
            return;
        }

        // load an option for call.
        try {
            // A missing "options" key throws JSONException, which is logged, and options stay
            // null; "value" is still parsed independently below.
            JSONObject optionObj = object.getJSONObject("options");
            callOptions = new Gson().fromJson(optionObj.toString(), CallOptions.class);
        } catch (JSONException | JsonSyntaxException e) {
            AlradexLog.e(e, "Failed to get option for call.");
            callOptions = null;
        }

        // load a value for call.
        try {
            // "value" holds a JSON string, not a nested object, so it is read as a string and then
            // handed to Gson.
            String value = object.getString("value");
            callData = new Gson().fromJson(value, CallData.class);
        } catch (JSONException | JsonSyntaxException e) {
            AlradexLog.e(e, "Failed to get value for call.");
            callData = null;
        }

        // Example: with useCommonNumber true, the options' name and number are shown even when
        // callData parsed fine; with options null or the flag false, callData is used if present.
        if (callOptions != null && callOptions.getUseCommonNumber()) {
            nameView.setText(callOptions.getName());
            numberView.setText(PhoneNumberUtils.formatNumber(callOptions.getNumber()));
            updateImage();
        } else if (callData != null) {
            nameView.setText(callData.getName());
            numberView.setText(PhoneNumberUtils.formatNumber(callData.getNumber()));
            updateImage();
        } else {
            setErrorView();
        }
    }

    private void updateImage() {
        String url = null;
        boolean setImage;
        if (callOptions != null && callOptions.getUseCommonNumber()) {
            // isNetworkUrl accepts only http and https URLs, so a content or file URI falls back
            // to the default image.
            setImage = URLUtil.isNetworkUrl(callOptions.getImageUrl());
            url = callOptions.getImageUrl();
        } else if (callData != null) {
            setImage = URLUtil.isNetworkUrl(callData.getImageUrl());
            url = callData.getImageUrl();
        } else {
            setImage = false;
        }
        // The image is loaded only for a network URL that is also non-empty; otherwise the
        // placeholder view is shown.
        if (setImage && !TextUtils.isEmpty(url)) {
            // gif images are shown by their thumbnail.
            if (ImageUtils.isTypeOf(getContext(), url, "gif")) {
                url = ImageUtils.getThumbnailUrl(getContext(), url);
            }
            RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_image_none);
            ImageUtils.getGlideRequestManager(getContext()).load(url).apply(options).into(imageView);
            defaultImageView.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);
        } else {
            defaultImageView.setVisibility(VISIBLE);
            imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Used for null, non-string, unparsable or empty input: the name is cleared and the number
     * line shows the empty-number text.
     */
    protected void setErrorView() {
        nameView.setText(null);
        numberView.setText(R.string.call_empty_number);
        defaultImageView.setVisibility(VISIBLE);
        imageView.setVisibility(INVISIBLE);
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        // The padding depends on the deploy mode and on the anchor id passed by the caller.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
        viewToDeployOn.addView(this);
        // Returns this view's id, the one taken from the field info in setItemFieldInfo.
        return getId();
    }

    @Override
    public void onClick(View v) {
        // request a call to the shown number.
        final String number = callOptions != null && callOptions.getUseCommonNumber()
            ? callOptions.getNumber()
            : callData != null ? callData.getNumber() : null;
        // A null or empty number, for example when both parts failed to parse, only shows a toast.
        if (TextUtils.isEmpty(number)) {
            ToastUtils.showToast(getContext(), R.string.call_empty_number);
        } else {
            // The context must be a AlradexBaseActivity, or this cast throws.
            AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
            Bundle data = new Bundle();
            // The number travels under the "phone" key in the message extras.
            data.putString("phone", number);
            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                .type(MessageType.CALL)
                .extras(data)
                .build());
        }
    }

    @Override
    public void onResume() {
        // nop
    }

    @Override
    public void onRestart() {
        // nop
    }

    @Override
    public void onPause() {
        // nop
    }

    @Override
    public void onDestroy() {
        // nop
    }
}
