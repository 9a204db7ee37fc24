/*
 * Read-only display of a barcode field whose value is a "FORMAT,content" string. setValue parses
 * the value, inflates a QR or linear layout depending on whether the format is a matrix type,
 * fills the text views and calls updateBarcode. updateBarcode stores mFormat and mContent and
 * starts an EncodingBarcodeTask thread. The task reports on its own thread, and onBarcodeEncoded
 * reposts the bitmap to a handler with a 300 ms delay; the handler fades the bitmap in on the
 * thread that built this view. Subclasses override initialize, updateFields and getLayout to reuse
 * this encoding path.
 */
package com.alradex.android.block.data.dataitem.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.WeakReferencedHandler;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.DataItemFieldUtils;
import com.alradex.android.util.MessageHandlerUtils;
import com.google.zxing.BarcodeFormat;

public class BarcodeDataItemField extends FrameLayout implements View.OnClickListener, DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget, EncodingBarcodeTask.OnBarcodeEncodedListener {
    private static final int MSG_BARCODE_ENCODED = 1;

    /**
     * A result that arrives within this delay of the previous one replaces it before it is shown.
     * For example, two results 100 ms apart show only the second, at 400 ms.
     */
    private static final long ENCODED_DELAY_MS = 300;

    protected TextView mTitleView;
    protected DataItemFieldInfo mFieldInfo;
    /**
     * mFormat and mContent hold the pair last passed to updateBarcode and feed getValue; either
     * one empty means no value.
     */
    protected String mFormat;
    protected String mContent;

    private TextView formatView;
    private TextView contentView;
    protected ImageBlock mEncodedBarcodeView;

    /**
     * The Handler is built while this view is constructed, so it binds to that thread's looper,
     * and delivered bitmaps are shown there rather than on the encoding thread.
     */
    private Handler handler = new Handler(new BarcodeEncodedHandler(this));

    public BarcodeDataItemField(Context context) {
        this(context, null);
    }

    public BarcodeDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarcodeDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Subclasses build their views here; this runs before any subclass constructor body.
        initialize(context);
    }

    protected void initialize(Context context) {
        // do nothing here
    }

    private void inflateLayout(Context context, String format) {
        // Matrix formats get the QR layout and all others the linear one. The view IDs looked up
        // below are read from whichever layout was chosen.
        int layout = DataItemFieldUtils.isMatrixBarcodeFormat(format) ? R.layout.data_item_barcode_qr_layout : R.layout.data_item_barcode_layout;
        LayoutInflater.from(context).inflate(layout, this, true);

        mTitleView = findViewById(R.id.title);
        formatView = findViewById(R.id.barcode_format);
        contentView = findViewById(R.id.barcode_content);
        mEncodedBarcodeView = findViewById(R.id.encoded_barcode);
        mEncodedBarcodeView.setOnClickListener(this);
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        // Returns the id taken from the field info, so setItemFieldInfo has to run first or the id
        // is View.NO_ID.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
        viewToDeployOn.addView(this);

        return getId();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
        mFieldInfo = field;
        setId(mFieldInfo.getId());

        // setValue goes first because it inflates the layout; until then mTitleView is null in
        // this class.
        setValue(value);
        setTitleEnabled(mFieldInfo.displayAlias());
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());

    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return mFieldInfo;
    }

    @Nullable
    @Override
    public Object getValue() {
        // For example, "QR_CODE" and "abc" give "QR_CODE,abc"; if either part is empty, the result
        // is null.
        return !TextUtils.isEmpty(mFormat) && !TextUtils.isEmpty(mContent) ?  String.format("%s,%s", mFormat, mContent) : null;
    }

    @Override
    public void setValue(Object value) {
        String rawValue = null;
        // Without a parseable value, the format stays EAN_13 and the content null. The linear
        // layout then shows the empty-field text and the placeholder, and getValue returns null.
        String format = BarcodeFormat.EAN_13.name();
        String content = null;

        if (value != null && value instanceof String) {
            rawValue = String.valueOf(value);

            String[] string = TextUtils.split(rawValue, ",");
            if (string != null && string.length == 2) {
                format = string[0];
                content = string[1];
            }
        }

        inflateLayout(getContext(), format);

        updateFields(format, content);
        updateBarcode(format, content);
    }

    protected void updateFields(String format, String content) {
        if (!TextUtils.isEmpty(format) && !TextUtils.isEmpty(content)) {
            formatView.setText(format);
            contentView.setText(content);
        } else {
            formatView.setText(R.string.barcode);
            contentView.setText(R.string.data_item_field_empty);
            mEncodedBarcodeView.setImageBitmap(null);
        }
    }

    protected void updateBarcode(String format, String content) {
        mFormat = format;
        mContent = content;

        // If either part is empty, the placeholder is shown instead of encoding. The fields are
        // still overwritten, so getValue returns null.
        if (!TextUtils.isEmpty(mFormat) && !TextUtils.isEmpty(mContent)) {
            requestEncodingBarcode(mFormat, mContent);
        } else {
            mEncodedBarcodeView.setImageResource(R.drawable.placeholder_barcode);
        }
    }

    protected final void requestEncodingBarcode(@NonNull String format, @NonNull String content) {
        int width, height;
        // Matrix and linear formats take their image sizes from different dimension resources.
        if (DataItemFieldUtils.isMatrixBarcodeFormat(format)) {
            width = getResources().getDimensionPixelSize(R.dimen.dataItemBarcodeMatrixImageWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dataItemBarcodeMatrixImageHeight);
        } else {
            width = getResources().getDimensionPixelSize(R.dimen.dataItemBarcodeImageWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dataItemBarcodeImageHeight);
        }

        // Each call starts a new thread and earlier tasks keep running; their results are thinned
        // out only by the delay in onBarcodeEncoded.
        new EncodingBarcodeTask(format, content, width, height, this).start();
    }

    @Override
    public void onBarcodeEncoded(Bitmap bitmap, String format) {
        // Called on the encoding thread, possibly with a null bitmap after a failed encoding.
        // Dropping the pending message first means only the last result within the 300 ms window
        // reaches the view.
        handler.removeMessages(MSG_BARCODE_ENCODED);

        Message msg = handler.obtainMessage(MSG_BARCODE_ENCODED);
        msg.obj = bitmap;
        handler.sendMessageDelayed(msg, ENCODED_DELAY_MS);
    }

    private void showBarcodeBitmap(Bitmap bitmap) {
        // A null bitmap from a failed encoding falls back to the placeholder.
        if (bitmap == null) {
            mEncodedBarcodeView.setImageResource(R.drawable.placeholder_barcode);
        } else {
            // Starting at alpha 0 and animating to 1 fades the new image in.
            ViewCompat.setAlpha(mEncodedBarcodeView, 0f);
            mEncodedBarcodeView.setImageBitmap(bitmap);

            ViewCompat.animate(mEncodedBarcodeView)
                    .alpha(1f)
                    .start();
        }
    }

    @Override
    public int getLayout() {
        // Returns 0 because this class chooses its layout per format in inflateLayout.
        return 0;
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener l) {
        // no-op
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean enabled) {
        mTitleView.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // The cast requires the hosting context to be an AlradexBaseActivity.
        AlradexBaseActivity context = (AlradexBaseActivity) getContext();
        com.alradex.android.message.Message message = new com.alradex.android.message.Message.Builder(context, context.getUid())
                .type(MessageType.SHOW_IMAGE)
                .uiBlock(mEncodedBarcodeView)
                .build();
        MessageHelper.sendMessage(message);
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
        // This is the only lifecycle hook with work: the handler holding delayed bitmap messages
        // goes to MessageHandlerUtils.quit.
        MessageHandlerUtils.quit(handler);
    }

    /**
     * Acts as the Handler's callback with this field as its target. Returning false for unknown
     * codes lets the Handler process them itself.
     */
    private class BarcodeEncodedHandler extends WeakReferencedHandler {

        private BarcodeEncodedHandler(Object target) {
            super(target);
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean consume = true;

            switch (msg.what) {
                case MSG_BARCODE_ENCODED:
                    showBarcodeBitmap((Bitmap) msg.obj);
                    break;
                default:
                    consume = false;
                    break;
            }

            return consume;
        }
    }
}
