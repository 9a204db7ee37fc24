/*
 * Full-screen overlay with a titled spinner that attaches itself to the hosting activity's content
 * view when shown and removes itself once it has faded out. The constructor inflates the layout
 * and leaves the view invisible and fully transparent. show() finds android.R.id.content on an
 * AlradexBaseActivity context, inserts the view beneath any FloatingActionButton and fades it in.
 * dismiss() fades it out and, when the fade ends, detaches it from the recorded container. The
 * container field also acts as the "shown" flag, so show() does nothing again until a dismiss
 * animation has finished.
 */
package com.alradex.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;

public class SpinnerProgressBar extends FrameLayout
{
	private TextView			titleView;

	/**
	 * Parent that show() added this view to; null while the view is not attached.
	 */
	private ViewGroup			container;

	public SpinnerProgressBar(Context context)
	{
		this(context, null);
	}

	public SpinnerProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SpinnerProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		LayoutInflater.from(context)
			.inflate(R.layout.progress_bar_spinner, this, true);

		titleView = findViewById(R.id.title);

		// MATCH_PARENT lets the overlay cover the whole content area once it is added.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setVisibility(View.INVISIBLE);

		ViewCompat.setElevation(this, getResources().getDimension(R.dimen.activityTabLayoutElevation));
		// Starts at zero alpha so the alpha animation in show() fades in from transparent.
		ViewCompat.setAlpha(this, 0);
	}

	public void setTitle(int titleResId)
	{
		// Resource ids of zero or below are ignored, and the current title stays as it is.
		if (titleResId > 0)
		{
			setTitle(getContext().getString(titleResId));
		}
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public void setTitleTextSize(float size)
	{
		titleView.setTextSize(size);
	}

	public void setTitleTextSize(int unit, float size)
	{
		titleView.setTextSize(unit, size);
	}

	public void setTitleTextColor(int color)
	{
		titleView.setTextColor(color);
	}

	public void setTitleTextColor(ColorStateList color)
	{
		titleView.setTextColor(color);
	}

	@NonNull public TextView getTitleView()
	{
		return titleView;
	}

	public void show()
	{
		if (container == null)
		{
			// Only a AlradexBaseActivity context is handled. With any other context show() does
			// nothing.
			if (getContext() instanceof AlradexBaseActivity)
			{
				View content = ((AlradexBaseActivity) getContext()).findViewById(android.R.id.content);

				if (content != null && content instanceof ViewGroup)
				{
					container = (ViewGroup) content;

					// The index from findInsertIndex puts the spinner below any floating action
					// button in the content view.
					container.addView(this, findInsertIndex(container));

					setVisibility(View.VISIBLE);
					animate().alpha(1).setListener(null);
				}
			}
		}
	}

	private int findInsertIndex(@NonNull ViewGroup container)
	{
		// Defaults to the child count, which appends the spinner on top when there is no
		// FloatingActionButton.
		int insertIndex = container.getChildCount();
		if (insertIndex > 0)
		{
			// Insert below the lowest-indexed FloatingActionButton so it stays on top
			for (int i = container.getChildCount() - 1; i >= 0; i--)
			{
				if (container.getChildAt(i) instanceof FloatingActionButton) {
					// The loop runs from the top index down and overwrites this each time. With
					// children [content, FAB, FAB] it sets 2 and then 1, so the spinner goes in at
					// 1 and both buttons draw over it.
					insertIndex = i;
				}
			}
		}

		return insertIndex;
	}

	public void dismiss()
	{
		// The animation runs even without a prior show(); in that case the listener finds
		// container null and removes nothing.
		animate().alpha(0).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Alpha is pinned to 0 before removal. Clearing container afterwards is what lets
				// a later show() attach the view again.
				setAlpha(0);

				if (container != null)
				{
					container.removeView(SpinnerProgressBar.this);
					container = null;
				}
			}
		});
	}
}
