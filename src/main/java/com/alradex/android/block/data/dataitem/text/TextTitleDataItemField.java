/*
 * Title view for a data item that shows one value text and positions itself inside a
 * RelativeLayout parent when deployed. Construction always inflates the layout and gives the view
 * the fixed id R.id.data_item_title, so setItemFieldInfo never changes the id and title visibility
 * calls are ignored. setValue fills the text. deploy picks layout rules, padding and text style
 * from the mode and from which sibling views the parent already holds, then adds the view.
 */
package com.alradex.android.block.data.dataitem.text;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldDeployer;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.util.Utils;

/**
 * 一个只能用于显示文本的 {@link DataItemField}。
 * <p><nl>
 * Use setValue() to set its title content when the title content is determined.
 */
public class TextTitleDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget{

    /**
     * Holds the last String given to setValue and is returned by getValue; it is null until one is
     * set.
     */
    private String text;
    private TextView textView;
    protected DataItemFieldInfo mFieldInfo;

    public TextTitleDataItemField(Context context)
    {
        this(context, null);
    }

    public TextTitleDataItemField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TextTitleDataItemField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // There is no edit-mode check here, so the layout is inflated even in the layout editor.
        initialize(context);
    }

    /**
     * 初始化 TextTitleDataItemField
     *
     * @param context 上下文
     */
    protected void initialize(Context context)
    {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        textView = findViewById(R.id.text);
        textView.setText(null);
        textView.setLinksClickable(false);
       // The id is fixed rather than taken from field info, so other views can anchor to the title
       // by this id, and deploy returns it.
       setId(R.id.data_item_title);
    }

    /**
     * @return 布局的res id
     */
    @Override
    public int getLayout()
    {
        return R.layout.data_item_text_title_layout;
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
        // Only the value is applied; the field info's id, alias and name are not shown or used
        // here.
        mFieldInfo = field;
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
     * 是否显示Title，此视图忽略该设置。
     *
     * @param enabled 是否启用
     */
    @Override
    public void setTitleEnabled(boolean enabled)
    {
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
        // A null or non-String value keeps the previous text and shows R.string.title in the
        // description colour.
        if(value != null && value instanceof String)
        {
            text = (String) value;
            // The HTML conversion result is flattened to plain characters, which drops any styling
            // spans.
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
        // RelativeLayout parameters are used, so the target parent is expected to be a
        // RelativeLayout for the rules below to take effect.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        int paddingStart = getResources().getDimensionPixelSize(R.dimen.dataItemMarginStart);
        // Start and end padding come from dimensions; top and bottom padding stay zero unless a
        // mode case sets them.
        int paddingTop=0;
        int paddingBottom=0;
        int paddingEnd = getResources().getDimensionPixelSize(R.dimen.dataItemMarginEnd);

        // Any mode other than the two handled cases keeps zero top and bottom padding, adds no
        // rules and leaves the text style untouched.
        switch (mode)
        {
            case DataItemFieldDeployer.Deployment.ARTICLE:
                // Mode 1: below the created date if present, otherwise at the parent top, padded
                // past the action bar and, in a AlradexBaseActivity, the status bar.
                if (viewToDeployOn.findViewById(R.id.data_item_created_date) != null)
                {
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.data_item_created_date);
                    paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemMarginTop);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Example with sample dimensions: a 16 px header margin plus a 56 px action
                    // bar gives 72 px, and a 24 px status bar in a AlradexBaseActivity raises this
                    // to 96 px.
                    paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginTopHeader) + Utils.getAttrPixels(getContext(), R.attr.actionBarSize);
                    if(getContext() instanceof AlradexBaseActivity)
                        paddingTop += ((AlradexBaseActivity) getContext()).getStatusBarHeight();
                }
                textView.setTextIsSelectable(false);
                // Lines are unlimited and ellipsizing is removed, so the full title wraps.
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                textView.setTextColor(ResourcesCompat.getColor(getResources(),R.color.dataItemTitleNoHeader,null));
                break;
            case DataItemFieldDeployer.Deployment.STYLED_ARTICLE:
                // Anchors above the created date first, then above the author. Only when neither
                // exists does it align with the header group's bottom and add bottom padding.
                if (viewToDeployOn.findViewById(R.id.data_item_created_date) != null)
                {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.data_item_created_date);
                } else if (viewToDeployOn.findViewById(R.id.data_item_author) != null) {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.data_item_author);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.data_item_header_group);
                    paddingBottom = getResources().getDimensionPixelSize(R.dimen.dataItemTitleMarginBottomNoAuthor);
                }
                textView.setTextIsSelectable(false);
                // Caps the title at three lines with a trailing ellipsis, so a five-line title
                // shows three lines ending in an ellipsis.
                textView.setMaxLines(3);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(ResourcesCompat.getColor(getResources(),R.color.dataItemTitleHeader,null));
                break;
        }

        // Relative padding puts start and end on the correct sides in right-to-left layouts.
        ViewCompat.setPaddingRelative(this, paddingStart, paddingTop, paddingEnd, paddingBottom);
        viewToDeployOn.addView(this);
        // Returns the fixed title id so later fields can anchor below or above it.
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
