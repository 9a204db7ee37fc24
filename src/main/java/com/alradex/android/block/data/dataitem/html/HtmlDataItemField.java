/*
 * Renders an HTML field read-only in a WebBlock with a title above it. setValue unpacks a JSON
 * object with "options" and "value" keys, storing the parsed HtmlOptions and the HTML. When
 * unpacking fails it treats the whole string as HTML. deploy reads those options, so
 * setItemFieldInfo, which calls setValue, must run first. With fit-to-width on, the side padding
 * moves from the view to the title so the page spans the full width.
 */
package com.alradex.android.block.data.dataitem.html;

import android.content.Context;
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
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.WebBlock;
import com.alradex.android.service.html.HtmlOptions;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlDataItemField extends FrameLayout implements View.OnClickListener,
		DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

	private WebBlock webView;
	private String value;
	private HtmlOptions options;

	protected DataItemFieldInfo mFieldInfo;
	protected TextView mTitleView;

	public HtmlDataItemField(Context context) {
		this(context, null);
	}

	public HtmlDataItemField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HtmlDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Skipped in the layout editor preview, so the child views stay null there.
		if(!isInEditMode()) {
			initialize(context);
		}
	}

	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		mTitleView = findViewById(R.id.title);
		mTitleView.setText(null); // Clear initial text from XML - no title displayed
		webView = findViewById(R.id.html);
		//Use initial scaling to fit to html
		webView.getSettings().setLoadWithOverviewMode(true);
		// Together with overview mode, a wide viewport lets the WebView zoom out until the page
		// width fits the view.
		webView.getSettings().setUseWideViewPort(true);
		// Starts empty so nothing shows before setValue supplies content.
		webView.setContent("");
	}

	@Override
	public int getLayout() {
		return R.layout.data_item_html_layout;
	}

	@Override
	public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
		mFieldInfo = field;
		setId(mFieldInfo.getId());
		setTitleEnabled(mFieldInfo.displayAlias());
		mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ?
				mFieldInfo.getName() : mFieldInfo.getAlias());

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
	public void setTitleEnabled(boolean enabled) {
		mTitleView.setVisibility(enabled ? VISIBLE : GONE);
	}

	@Nullable
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Non-String input clears the page but leaves the stored value and options as they were.
		if(value != null && value instanceof String) {
			try {
				JSONObject object = new JSONObject(String.valueOf(value));
				// For example, {"value":"<p>Hi</p>","options":{...}} stores the options and shows
				// <p>Hi</p>, while a plain "<p>Hi</p>" is not JSON and is shown as is.
				JSONObject jsonOptions = object.getJSONObject("options");
				options = new Gson().fromJson(jsonOptions.toString(), HtmlOptions.class);
				// If the options parse but "value" is missing, the exception comes after options
				// has already been replaced, so the new options pair with the whole raw string.
				this.value = object.getString("value");
			} catch (JSONException e) {
				//Set whole string
				this.value = String.valueOf(value);
			}
			webView.setContent(this.value);
		} else {
			webView.setContent("");
		}
	}

	@Override
	public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
		DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
		//HACK: Remove padding from html if the contents of the html is to fit to the width of the view by setting padding to the title
		if (options != null && options.getFitToWidth() ) {
			// For example, if the helper set a left padding of 16, the view ends with padding (0,
			// top, 0, 0) and the title with start and end padding of 16, so only the web content
			// loses its margins; the bottom padding is dropped as well.
			int leftPadding = getPaddingLeft();
			ViewCompat.setPaddingRelative( this, 0, getPaddingTop(), 0, 0);
			ViewCompat.setPaddingRelative( mTitleView, leftPadding, 0, leftPadding, 0);
		}
		viewToDeployOn.addView(this);
		return getId();
	}

	@Override
	public void onClick(View v) {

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
	public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener l) {
	}

}
