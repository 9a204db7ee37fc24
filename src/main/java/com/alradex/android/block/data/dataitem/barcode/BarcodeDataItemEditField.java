/*
 * Editable form of the barcode field. The user picks a format in a spinner whose first entry is a
 * prompt, then types or scans the contents, and each change re-encodes the image through the
 * inherited updateBarcode. The layout is inflated in initialize, which the superclass constructor
 * calls, so the views exist before setItemFieldInfo or setValue runs. A stored "FORMAT,content"
 * value is pushed into the spinner and the text box, and the text watcher then starts the
 * encoding. onItemSelected compares against the inherited mFormat so the same pair is not encoded
 * twice.
 */
package com.alradex.android.block.data.dataitem.barcode;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.DataItemFieldUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.google.zxing.BarcodeFormat;

public class BarcodeDataItemEditField extends BarcodeDataItemField implements TextWatcher, View.OnLongClickListener, AdapterView.OnItemSelectedListener, EditableDataItemField {

    private Spinner formatSpinner;
    private EditTextBlock contentsBlock;
    /**
     * When true, setError moves focus to the contents box; otherwise it clears focus and hides the
     * keyboard.
     */
    private boolean anchor;

    public BarcodeDataItemEditField(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        // This runs inside the superclass constructor and inflates the input layout. The
        // superclass inflateLayout is not reached from here, because setValue and setItemFieldInfo
        // are overridden without calling super.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        findViewById(R.id.scan).setOnClickListener(this);
        findViewById(R.id.scan).setOnLongClickListener(this);

        mTitleView = findViewById(R.id.title);

        contentsBlock = findViewById(R.id.contents);
        // Every text change lands in afterTextChanged and re-encodes, including the setText calls
        // made by updateFields.
        contentsBlock.addTextChangedListener(this);

        mEncodedBarcodeView = findViewById(R.id.encoded_barcode);
        // A click on the image falls through onClick to the superclass, which sends it in a
        // SHOW_IMAGE message.
        mEncodedBarcodeView.setOnClickListener(this);

        initFormatSpinner(context);
    }

    private void initFormatSpinner(Context context) {
        formatSpinner = findViewById(R.id.format);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Position 0 is this prompt, so real formats start at 1, and the other methods treat
        // position 0 as no format.
        adapter.add(context.getString(R.string.record_barcode_format));
        adapter.addAll(DataItemFieldUtils.getBarcodeFormatList());
        formatSpinner.setAdapter(adapter);
        formatSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
        mFieldInfo = field;
        setId(mFieldInfo.getId());
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());
        contentsBlock.setHint(getContext().getString(R.string.record_barcode_contents));

        setValue(value);
    }

    @Override
    public void setValue(Object value) {
        String rawValue = null;
        String format = null;
        String content = null;

        // Only a String of exactly two comma-separated parts is accepted, e.g. "QR_CODE,hello"
        // gives format QR_CODE and content hello. Any other count leaves both null and clears the
        // form, because unlike the parent there is no EAN_13 default.
        if (value != null && value instanceof String) {
            rawValue = (String) value;

            String[] string = TextUtils.split(rawValue, ",");
            if (string != null && string.length == 2) {
                format = string[0];
                content = string[1];
            }
        }

        // Nothing is encoded directly here: the setText in updateFields fires afterTextChanged,
        // and that calls updateBarcode.
        updateFields(format, content);
    }

    @Override
    protected void updateFields(String format, String content) {
        if (!TextUtils.isEmpty(format) && !TextUtils.isEmpty(content)) {
            try {
                // The +1 skips the prompt entry; a format missing from the list selects the prompt.
                formatSpinner.setSelection(DataItemFieldUtils.getBarcodeFormatList().indexOf(BarcodeFormat.valueOf(format).name()) + 1);
                contentsBlock.setText(content);
            } catch (IllegalArgumentException e) {
                AlradexLog.e(e, "failed to get specified format %s", format);
                updateBarcode(null, null);
            }
        } else {
            // Selecting the prompt and emptying the text lead afterTextChanged to clear mFormat
            // and mContent, so getValue returns null.
            formatSpinner.setSelection(0);
            contentsBlock.setText(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String contents = s.toString();
        // Encoding happens only when a real format (position above 0) and non-empty text exist.
        // Otherwise the stored pair is cleared.
        if (formatSpinner.getSelectedItemPosition() > 0 && !TextUtils.isEmpty(contents)) {
            updateBarcode((String) formatSpinner.getSelectedItem(), contents);
        } else {
            updateBarcode(null, null);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // When the selected format already equals mFormat, e.g. because afterTextChanged has just
        // encoded it, the duplicate encode is skipped.
        boolean skipUpdateBarcode = TextUtils.equals(mFormat, (String) formatSpinner.getItemAtPosition(position));
        if (position == 0) {
            updateBarcode(null, null);
        } else if (!skipUpdateBarcode && !TextUtils.isEmpty(contentsBlock.getText())) {
            updateBarcode((String) formatSpinner.getItemAtPosition(position), contentsBlock.getText().toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public int getLayout() {
        return R.layout.data_item_barcode_input_layout;
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        contentsBlock.setError(error);
        // Only an anchored field takes focus for its error; any other field drops focus and hides
        // the keyboard.
        if (anchor) {
            contentsBlock.requestFocus(View.FOCUS_RIGHT);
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

    @Nullable
    @Override
    public EditTextBlock getEditable() {
        return contentsBlock;
    }

    @Override
    public void clearFocus() {
        // The keyboard is hidden with this view's window token before focus is released, and the
        // contents box is cleared as well, because it holds the focus inside this field.
        Utils.hideKeyboard(getContext(), getWindowToken());
        super.clearFocus();
        contentsBlock.clearFocus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan) {
            // The hosting context must be a AlradexBaseActivity, or this cast fails.
            AlradexBaseActivity context = (AlradexBaseActivity) getContext();
            Message message = new Message.Builder(context, context.getUid())
                    .type(MessageType.SCAN_BARCODE)
                    .addArgument(this)
                    .build();
            MessageHelper.sendMessage(message);
        } else {
            // Any other click comes from the encoded image and is handled by the superclass's
            // SHOW_IMAGE message.
            super.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ToastUtils.showToast(getContext(), R.string.record_open_barcode_scanner);
        // Returning true consumes the long press, so the scan click does not also fire.
        return true;
    }
}
