/*
 * Read-only subtitle field that shows a title and a plain value text inside a FrameLayout, built
 * from its own layout. It mirrors the plain text field: construction binds the views,
 * setItemFieldInfo stores the field info, adopts its id, toggles the title and fills the value,
 * and deploy pads the view and adds it to a parent. Unlike that field, it sets no auto-link mask
 * and turns link clicks off, and an empty value shows the title string as a placeholder. The
 * lifecycle and loader callbacks do nothing.
 */
package com.alradex.android.block.data.dataitem.text;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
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
import com.alradex.android.util.Utils;

/**
 * 一个只能用于显示文本的 {@link DataItemField}。
 * <p><nl>
 * 使用XML布局，等价于代码：
 * <pre>{@code
 *                     textDataItemSubTitleField.setItemFieldInfo(DataItemFieldInfo, String);
 *                             }</pre>
 */
public class TextSubTitleDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo>,DataItemFieldDeploymentTarget{
    /**
     * Holds the last String given to setValue; getValue returns it, and it is null before any
     * String arrives.
     */
    private String text;
    private TextView textView;
    protected DataItemFieldInfo mFieldInfo;
    private TextView titleView;

    public TextSubTitleDataItemField(Context context)
    {
        this(context, null);
    }

    public TextSubTitleDataItemField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TextSubTitleDataItemField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Nothing is inflated in the layout editor, so titleView and textView stay null there.
        if (!isInEditMode())
        {
            initialize(context);
        }
    }

    protected void initialize(Context context)
    {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        titleView = findViewById(R.id.title);
        titleView.setText(null);

        textView = findViewById(R.id.text);
        textView.setText(null);
        // Links are not clickable and no auto-link mask is set, so the text carries no link
        // handling.
        textView.setLinksClickable(false);
    }

    /**
     * @return 布局的res id {@link R.layout#data_item_text_subtitle_layout}
     */
    @Override
    public int getLayout()
    {
        return R.layout.data_item_text_subtitle_layout;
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
        // Uses the field info id as the view id, which deploy later returns for positioning the
        // fields that follow.
        setId(field.getId());
        setTitleEnabled(mFieldInfo.displayAlias());
        // Shows the alias when it is non-empty, otherwise the name, e.g. alias null and name
        // "note" gives "note".
        titleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias())?mFieldInfo.getName():mFieldInfo.getAlias() );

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
        titleView.setVisibility(enabled ? VISIBLE : GONE);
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
        // A null or non-String value leaves text unchanged and shows R.string.title in the
        // description colour.
        if(value != null && value instanceof String)
        {
            text = (String) value;
            // Flattening the Spanned with toString drops any styling from the HTML conversion and
            // keeps only the plain characters.
            Spanned spannedText = Utils.htmlText(text,Html.FROM_HTML_MODE_COMPACT);
            textView.setText(spannedText.toString());
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textContent));
        }
        else
        {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textDescription));
            textView.setText(R.string.title);
        }
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId)
    {
        // The shared helper sets padding from mode and anchorId before the view joins the parent.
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
}
