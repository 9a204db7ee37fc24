/*
 * A small centred card with a title and description that fades in over a container supplied by the
 * caller and removes itself after fading out. The constructor inflates the layout and sets
 * wrap-content size, centre gravity and zero alpha. show() records the container, adds the view
 * and animates alpha to 1. dismiss() animates alpha to 0 and, at the end, removes the view from
 * the recorded parent.
 */
package com.alradex.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;

public class ToastProgressBar extends FrameLayout
{
	private TextView	title;
	private TextView	description;
	/**
	 * Set by show(). dismiss() removes the view from it but does not clear the reference.
	 */
	private ViewGroup	parent;

	public ToastProgressBar(Context context)
	{
		this(context, null);
	}

	public ToastProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ToastProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		LayoutInflater.from(context)
			.inflate(R.layout.progress_bar_toast, this, true);

		title = findViewById(R.id.title);
		description = findViewById(R.id.description);

		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);

		ViewCompat.setElevation(this, getResources().getDimension(R.dimen.activityTabLayoutElevation));
		ViewCompat.setAlpha(this, 0);
	}

	public void setTitle(int titleResId)
	{
		// Each setter checks for null and does nothing if the layout lacks that TextView.
		if (title != null)
		{
			title.setText(titleResId);
		}
	}

	public void setDescription(int descriptionResId)
	{
		if (description != null)
		{
			description.setText(descriptionResId);
		}
	}

	public void show(@NonNull ViewGroup container)
	{
		this.parent = container;
		container.addView(this);
		ViewCompat.animate(this)
			.alpha(1)
			.setListener(null)
			.start();
	}

	public void dismiss()
	{
		ViewCompat.animate(this)
			.alpha(0)
			.setListener(new ViewPropertyAnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(View view)
				{
					// Alpha is pinned to 0 so that the next show() fades in from transparent.
					view.setAlpha(0);

					if (parent != null)
					{
						parent.removeView(view);
					}
				}
			})
			.start();
	}
}
