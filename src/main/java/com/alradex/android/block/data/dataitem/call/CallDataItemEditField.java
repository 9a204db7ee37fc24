/*
 * Editable form of the call field: the user types a name and a phone number and may pick an image,
 * and getValue packs them back into a string. It reuses the CallDataItemField constructor, which
 * calls the overridden initialize, so this class inflates its own input layout and the parent's
 * private views are never assigned. setValue and setErrorView are overridden so that none of the
 * parent's display code runs. Tapping the placeholder sends a PICK_IMAGE message that carries this
 * field. Tapping a loaded image opens a dialog to replace or delete it. setImage is the one place
 * that stores the chosen Uri and switches which image view is visible.
 */
package com.alradex.android.block.data.dataitem.call;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.call.CallData;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.widget.ReselectImageView;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDataItemEditField extends CallDataItemField implements EditableDataItemField {
    private EditTextBlock nameEditor;
    private EditTextBlock numberEditor;
    private View defaultImageView;
    private CircleImageBlock imageView;
    /**
     * Set by the owner through setAnchor; it decides whether setError pulls focus to the name
     * editor or clears focus.
     */
    private boolean anchor;
    /**
     * Current image, or null when there is none; written only by setImage and read by getImage and
     * the reselect dialog.
     */
    private Uri imageUri;

    public CallDataItemEditField(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        // Runs from the parent constructor, so it must not depend on anything this class's
        // constructor would set; getLayout here returns the input layout.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        mTitleView = findViewById(R.id.title);
        mTitleView.setText(null);

        nameEditor = findViewById(R.id.name);
        numberEditor = findViewById(R.id.number);

        defaultImageView = findViewById(R.id.default_image);
        // Only the two image views get listeners; unlike the parent, no call_group listener is
        // set, so tapping this field never places a call.
        defaultImageView.setOnClickListener(this);

        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.default_image) {
            requestImageSelection();
        } else if (view.getId() == R.id.image) {
            showReselectDialog(imageUri);
        }
    }

    @Override
    public void setTitleEnabled(boolean enable) {
        // title visibility is not toggled for the input view.
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_call_input_layout;
    }

    @Nullable
    @Override
    public EditTextBlock getEditable() {
        // The name editor is the part exposed as the editable text of this field.
        return nameEditor;
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        nameEditor.setError(error);
        // An anchored field takes focus on error so the user lands on it; other fields drop focus.
        if (anchor) {
            nameEditor.requestFocus(FOCUS_RIGHT);
        } else {
            clearFocus();
        }
    }

    @Override
    public void setAnchor(boolean anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean isAnchor() {
        return anchor;
    }

    @Override
    protected void setErrorView() {
        // nop to avoid setting the empty-number text on the editors of the super class.
    }

    @Override
    public void setValue(Object data) {

        // Null or non-string input returns without touching the editors, so their previous text
        // stays.
        if (data == null || !(data instanceof String)) return;

        JSONObject object;
        try {
            // Expects an object whose "value" entry is itself a JSON string that Gson turns into
            // CallData; any "options" entry is ignored in the editor.
            object = new JSONObject(String.valueOf(data));
        } catch (JSONException e) {
            return;
        }

        try {
            String value = object.getString("value");
            CallData callData = new Gson().fromJson(value, CallData.class);
            // Gson yields null for an empty "value" string, and the editors then keep their
            // previous text.
            if (callData == null) return;
            nameEditor.setText(callData.getName());
            // The stored number is shown through PhoneNumberUtils formatting, while getValue reads
            // back whatever text the editor then holds.
            numberEditor.setText(PhoneNumberUtils.formatNumber(callData.getNumber()));
            if (TextUtils.isEmpty(callData.getImageUrl())) {
                setImage(null);
            } else {
                setImage(Uri.parse(callData.getImageUrl()));
            }
        } catch (JSONException | JsonSyntaxException e) {
            // A missing "value" key or malformed CallData JSON is only logged, and nothing is
            // bound.
            AlradexLog.d("nothing to bind (%s).", e.getLocalizedMessage());
        }
    }

    public void setImage(Uri image) {
        this.imageUri = image;

        // Null means no image: the placeholder is shown and is the tap target for picking one.
        if (image == null) {
            defaultImageView.setVisibility(VISIBLE);
            imageView.setVisibility(INVISIBLE);
        } else {
            String url = image.toString();
            // GIF URLs are swapped for their thumbnail URL before loading, as the parent does.
            if (ImageUtils.isTypeOf(getContext(), url, "gif")) {
                url = ImageUtils.getThumbnailUrl(getContext(), url);
            }
            RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_image_none);
            ImageUtils.getGlideRequestManager(getContext()).load(url).apply(options).into(imageView);
            defaultImageView.setVisibility(INVISIBLE);
            imageView.setVisibility(VISIBLE);
        }
    }

    @NonNull
    public String getImage() {
        // Returns an empty string rather than null, so getValue's emptiness test treats no image
        // and an empty URI alike.
        return imageUri != null ? imageUri.toString() : "";
    }

    @Nullable
    @Override
    public Object getValue() {
        String value;
        try {
            String image = getImage();
            value = numberEditor.getText().toString();
            String name = nameEditor.getText().toString();

            // The JSON form is used only when the number is non-empty and a name or image exists.
            // Example: name "Ann", number "123", no image gives
            // {"image":"","number":"123","name":"Ann"}. Name "" and no image gives the plain
            // "123". An empty number returns "".
            if ((!TextUtils.isEmpty(image) || !TextUtils.isEmpty(name)) && !TextUtils.isEmpty(value)) {
                JSONObject object = new JSONObject();
                object.put("image", image);
                object.put("number", value);
                object.put("name", name);
                value = object.toString();
            }
        } catch (JSONException e) {
            // A failure while building the JSON makes the whole value null.
            value = null;
        }

        return value;
    }

    private void showReselectDialog(@NonNull Uri image) {
        // The context must be a AlradexBaseActivity, and no dialog is shown once it is finishing.
        AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
        // No dialog is built for a finishing activity.
        if (activity.isFinishing()) return;

        // OK picks a new image, the neutral button clears it through setImage(null), and cancel
        // leaves it unchanged.
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.confirm_delete_image)
            .setView(new ReselectImageView(getContext(), image))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestImageSelection();
                }
            })
            .setNeutralButton(R.string.delete_image, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setImage(null);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void requestImageSelection() {
        // asks the activity for a new image for this field.
        final AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
        if (activity != null && !activity.isFinishing()) {
            // The field itself is the message argument, so the handler receives this view along
            // with the pick request.
            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                .type(MessageType.PICK_IMAGE)
                .addArgument(this)
                .build());
        }
    }
}
