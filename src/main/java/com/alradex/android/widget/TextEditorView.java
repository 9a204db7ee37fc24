/*
 * Wraps an inflated text-editing block that is preloaded with a given comment and returns its
 * current text on request. Inflation is skipped in the layout editor's edit mode, and getContent()
 * relies on initialize() having set editBlock.
 */
package com.alradex.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alradex.android.R;
import com.alradex.android.block.ui.EditTextBlock;

public class TextEditorView extends FrameLayout
{
	private EditTextBlock	editBlock;

	public TextEditorView(Context context, @NonNull String comment)
	{
		super(context, null, 0);
		if (!isInEditMode())
		{
			initialize(context, comment);
		}
	}

	protected void initialize(@NonNull Context context, @NonNull String comment)
	{
		LayoutInflater.from(context)
			.inflate(R.layout.text_editor_layout, this, true);

		// The layout must contain an EditTextBlock with id edit; initialize() calls setText on it.
		editBlock = findViewById(R.id.edit);
		editBlock.setText(comment);
	}

	public String getContent()
	{
		return editBlock.getText()
			.toString();
	}
}
