package com.alradex.android.widget;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils
{
	private interface OffsetStrategy
	{
		void offsetRect(ViewGroup vg, View descendant, Rect rect);
	}

	private static class HoneycombOffsetStrategy implements OffsetStrategy
	{
		@Override
		public void offsetRect(ViewGroup vg, View descendant, Rect rect)
		{
			RectOffsetHelper.offsetRect(vg, descendant, rect);
		}
	}

	private static class LegacyOffsetStrategy implements OffsetStrategy
	{
		@Override
		public void offsetRect(ViewGroup vg, View descendant, Rect rect)
		{
			vg.offsetDescendantRectToMyCoords(descendant, rect);
			// Adds the descendant's own scroll offset back to the offset result.
			rect.offset(descendant.getScrollX(), descendant.getScrollY());
		}
	}

	private static OffsetStrategy	implementation;
	static
	{
		// HONEYCOMB and later delegate to RectOffsetHelper. Earlier versions use the platform
		// offset plus a scroll correction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			implementation = new HoneycombOffsetStrategy();
		}
		else
		{
			implementation = new LegacyOffsetStrategy();
		}
	}

	static void offsetDescendantRect(ViewGroup group, View child, Rect rect)
	{
		implementation.offsetRect(group, child, rect);
	}

	/**
	 * Retrieve the transformed bounding rect of an arbitrary descendant view.
	 * This does not need to be a direct child.
	 *
	 * @param descendant descendant view to reference
	 * @param out rect to set to the bounds of the descendant view
	 */
	public static void getDescendantRect(ViewGroup parent, View descendant, Rect out)
	{
		// Starts from the descendant's local bounds so the result is in the parent's coordinates.
		// Example: a 50x20 view at offset (10,30) gives (10,30,60,50).
		out.set(0, 0, descendant.getWidth(), descendant.getHeight());
		offsetDescendantRect(parent, descendant, out);
	}
}
