/*
 * Edits an HTML field as text in an EditTextBlock instead of rendering it in a web view. setValue
 * accepts either a JSON object whose "value" key holds the HTML or the raw string. getValue
 * returns the editor text unwrapped, or null when it is empty. Errors go to the editor, which
 * takes focus only when this field is the anchor.
 */
package com.alradex.android.block.data.dataitem.html;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlDataItemEditField extends HtmlDataItemField implements EditableDataItemField {

	private EditTextBlock htmlEditor;

	private boolean anchored;

	public HtmlDataItemEditField(Context context) {
		super(context);
	}

	@Override
	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		mTitleView = findViewById(R.id.title);
		mTitleView.setText(null); // Clear initial text from XML - no title displayed
		htmlEditor = findViewById(R.id.html);
	}

	@Override
	public void setTitleEnabled(boolean enabled) {
		// Do nothing, no title for HTML input view
	}

	@Override
	public int getLayout() {
		return R.layout.data_item_html_input_layout;
	}

	@Nullable
	@Override
	public EditTextBlock getEditable() {
		return htmlEditor;
	}

	@Override
	public void setError(@Nullable CharSequence error) {
		htmlEditor.setError(error);
		// The anchored field takes focus together with its error; a field that is not anchored
		// drops focus instead.
		if (anchored) {
			htmlEditor.requestFocus(View.FOCUS_RIGHT);
		} else {
			clearFocus();
		}
	}

	@Override
	public void setAnchor(boolean anchor) {
		anchored = anchor;
	}

	@Override
	public boolean isAnchor() {
		return anchored;
	}

	@Override
	public void setValue(Object value) {
		if (value != null && value instanceof String) {
			try {
				JSONObject jsonObject = new JSONObject(String.valueOf(value));
				String html = jsonObject.getString("value");
				htmlEditor.setText(html);
			} catch (JSONException e) {
				htmlEditor.setText((String) value);
			}
		} else {
			htmlEditor.setText(null);
		}
	}

	@Nullable
	@Override
	public Object getValue() {
		String html = htmlEditor.getText().toString();
		return TextUtils.isEmpty(html) ? null : html;
	}
}
