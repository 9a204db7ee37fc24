/*
 * Read-only field view that shows a title and a value text inside a FrameLayout. Construction
 * inflates the layout and binds both views. setItemFieldInfo then stores the field info, takes its
 * id as the view id, shows or hides the title and fills the value through setValue. deploy pads
 * the view via DataItemFieldHelper and adds it to a parent, returning the id so later fields can
 * be placed relative to it. The lifecycle and loader callbacks do nothing here.
 */
package com.alradex.android.block.data.dataitem.text;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.UrlSelectionDialogFragment;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.util.Utils;

/**
 * 一个只能用于显示文本的 {@link DataItemField}。
 * <p><nl>
 * 使用XML布局，等价于代码：
 * <pre>{@code
 *                     textDataItemField.setItemFieldInfo(DataItemFieldInfo, String);
 *                             }</pre>
 */
public class TextDataItemField extends FrameLayout implements View.OnClickListener, DataItemField<DataItemFieldInfo>,DataItemFieldDeploymentTarget{
    /**
     * Holds the last String passed to setValue and is what getValue returns; it stays null until a
     * String is given.
     */
    private String text;
    private TextView textView;
    protected DataItemFieldInfo mFieldInfo;
    protected TextView mTitleView;

    public TextDataItemField(Context context)
    {
        this(context, null);
    }

    public TextDataItemField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TextDataItemField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Inflation and view lookups are skipped in the layout editor, so all view fields stay
        // null there.
        if (!isInEditMode())
        {
            initialize(context);
        }
    }

    protected void initialize(Context context)
    {
        // Attaches the inflated layout directly to this view. Subclasses change the layout by
        // overriding getLayout, or replace this whole step.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        mTitleView = findViewById(R.id.title);
        mTitleView.setText(null);

        textView = findViewById(R.id.text);
        textView.setText(null);
        textView.setLinksClickable(true);
        // Every auto-link pattern is applied, so URLs, emails, phone numbers and addresses in the
        // value become clickable and show up in getUrls, which onClick reads.
        textView.setAutoLinkMask(Linkify.ALL);
    }

    /**
     * @return 布局的res id {@link R.layout#data_item_text_layout}
     */
    @Override
    public int getLayout()
    {
        return R.layout.data_item_text_layout;
    }

    /**
     * 设置当前视图对应的 {@link DataItemFieldInfo}。
     *
     * @param field DataItemFieldInfo
     * @param value 值对象
     */
    @Override
    public void setItemFieldInfo(@NonNull final DataItemFieldInfo field, @Nullable Object value)
    {
        mFieldInfo = field;
        // The view id comes from the field info, and deploy returns it so the next field can
        // anchor to this one.
        setId(mFieldInfo.getId());
        setTitleEnabled(mFieldInfo.displayAlias());
        // The alias is preferred when it is non-empty, e.g. alias "" and name "price" shows
        // "price".
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias())?mFieldInfo.getName():mFieldInfo.getAlias() );

        setValue(value);
    }

    /**
     * @return 当前视图所对应的 {@link DataItemFieldInfo}
     */
    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo()
    {
        return mFieldInfo;
    }

    /**
     * @return 当前视图
     */
    @NonNull
    @Override
    public final View getView()
    {
        return this;
    }

    /**
     * 是否显示Title。
     * <p><b>Note:</b>使用 {@link
     * #setItemFieldInfo} 时会根据
     * {@link DataItemFieldInfo#displayAlias()}
     * 设置 Title 是否显示。
     *
     * @param enabled 是否启用
     */
    @Override
    public void setTitleEnabled(boolean enabled)
    {
        mTitleView.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * 获得当前视图的值
     *
     * @return 当前视图值，{@code null} 表示没有值。
     * 返回类型为 {@link String}。
     */
    @Nullable
    @Override
    public Object getValue()
    {
        return text;
    }

    /**
     * 设置对当前视图的值
     *
     * @param value {@code value} 的对应类型为 {@link String}。
     */
    @Override
    public void setValue(Object value)
    {
        // Only a String counts as a value. Null or any other type shows the empty placeholder in
        // the description colour and leaves text as it was, so getValue still returns the previous
        // String.
        if(value != null && value instanceof String)
        {
            text = (String) value;
            // The Spanned from Utils.htmlText is flattened with toString, so only its plain
            // characters are shown and styling spans are dropped; auto-link then marks links in
            // that plain text.
            Spanned spannedText = Utils.htmlText(text,Html.FROM_HTML_MODE_COMPACT);
            textView.setText(spannedText.toString());
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textContent));
        }
        else
        {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textDescription));
            textView.setText(R.string.data_item_field_empty);
        }
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId)
    {
        // The helper sets padding from mode and anchorId, and the view is then appended to the
        // target parent.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void onRestart()
    {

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

    /**
     * Opens a chooser only when auto-link found URLs; the context must be a AlradexBaseActivity, or
     * the cast throws.
     */
    @Override
    public void onClick(View v) {
        if(textView.getUrls() != null && textView.getUrls().length > 0)
            UrlSelectionDialogFragment.newInstance(textView.getUrls()).show(((AlradexBaseActivity)getContext()).getSupportFragmentManager(),"ItemFieldUrlSelectionDialog");
    }
}
