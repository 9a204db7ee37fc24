/*
 * Extends the read-only text field with an editable input. The inherited constructor calls the
 * overridden initialize, which inflates the input layout and binds the title and the
 * EditTextBlock, so the parent's display text view is never bound here. Values move in and out of
 * the input as strings. setError shows the message on the input, then either focuses the input or
 * clears focus and hides the keyboard, depending on the anchor flag set beforehand.
 */
package com.alradex.android.block.data.dataitem.text;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.util.Utils;

/**
 * 一个用于显示和编辑文本的 {@link DataItemField}。
 * <p><nl>
 * 使用XML布局，等价于代码：
 * <pre>
 *             {@code
 *
 *         textDataItemEditField.setItemFieldInfo(DataItemFieldInfo, String);
 *             }
 * </pre>
 */
public class TextDataItemEditField extends TextDataItemField implements EditableDataItemField {
    /**
     * Assigned by initialize while the superclass constructor runs, which is before this class's
     * field initializers. It must keep no initializer, or that initializer would overwrite the
     * bound view with null.
     */
    private EditTextBlock editText;
    /**
     * 是否需要获得焦点来显示错误气泡
     */
    private boolean anchor;

    /**
     * The parent constructor chain calls initialize only outside the layout editor, so in the
     * editor editText stays unbound.
     */
    public TextDataItemEditField(Context context)
    {
        super(context);
    }

    /**
     * 初始化 TextDataItemEditField
     */
    @Override
    protected void initialize(Context context)
    {
        LayoutInflater.from(context).inflate(getLayout(), this, true);//xml布局显示在视图中，inflate没有加入到根视图中，第三个参数添加到根视图中

        mTitleView = findViewById(R.id.title);
        mTitleView.setText(null);//清空文本
        editText = findViewById(R.id.input);
        editText.setText(null);
    }

    /**
     * @return 布局的res id {@link R.layout#data_item_text_input_layout}
     */
    @Override
    public int getLayout()
    {
        return R.layout.data_item_text_input_layout;
    }

    @Override
    public void setError(@Nullable CharSequence error)
    {
        editText.setError(error);
        // An anchor field takes focus so its error bubble is shown; any other field drops focus,
        // which also hides the soft keyboard.
        if (anchor)
        {
            editText.requestFocus(View.FOCUS_RIGHT);//向右方向获取焦点
        } else
        {
            clearFocus();
        }
    }

    /**
     * 获得可编辑的 EditText
     *
     * @return 一个可编辑的 EditText
     */
    @Override
    @Nullable
    public EditTextBlock getEditable()
    {
        return editText;
    }

    /**
     * 设置当前视图对应的 {@link DataItemFieldInfo}。
     *
     * @param field DataItemFieldInfo
     * @param value 值对象
     */
    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, Object value)
    {
        mFieldInfo = field;
        setId(field.getId());//field的id 设置视图id
        // Unlike the parent, title visibility is not changed here from displayAlias. The alias is
        // shown when it is non-empty, otherwise the name.
        mTitleView.setText(TextUtils.isEmpty(field.getAlias())?field.getName():field.getAlias());

        setValue(value);
    }

    /**
     * 获得当前视图的值
     *
     * @return 输入的文本，类型为 {@link String}；没有输入时为空字符串。
     */
    @Override
    @Nullable
    public Object getValue()
    {
        Editable editable = editText.getText();
        // Returns an empty string rather than null when nothing is typed, so a cleared input gives
        // "".
        return TextUtils.isEmpty(editable)?"":editable.toString();
    }

    /**
     * 设置对当前视图的值
     *
     * @param value 值对象，以其字符串形式显示；{@code null} 时清空输入。
     */
    @Override
    public void setValue(Object value)
    {
        if(value != null)
        {
            // Non-string values are shown through String.valueOf, e.g. Integer 42 becomes "42".
            editText.setText(String.valueOf(value));
        }else
        {
            editText.setText(null);
        }
    }

    /**
     * 将当前视图设置成一个锚点视图，用于
     *
     * @param anchor 是否需要获得焦点来显示错误气泡
     */
    @Override
    public void setAnchor(boolean anchor)
    {
        this.anchor = anchor;
    }

    /**
     * @return 当前视图是否是一个锚点。
     */
    @Override
    public boolean isAnchor()
    {
        return anchor;
    }

    /**
     * 重置控件状态
     */
    @Override
    public void clearFocus()
    {
        // Hides the keyboard using this view's window token, then drops focus from both this
        // container and the input.
        Utils.hideKeyboard(getContext(),getWindowToken());
        super.clearFocus();
        editText.clearFocus();
    }
}
