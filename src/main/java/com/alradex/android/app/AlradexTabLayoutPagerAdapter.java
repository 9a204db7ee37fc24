/*
 * Adapts a list of tab descriptions to a fragment state pager, with one page per TabInfo.
 * getFragment first checks a position-keyed cache that subclasses fill through putFragment, and
 * otherwise asks getItem for a fragment. updateTab copies a tab's title and icon resources onto a
 * TabLayout tab, and createCustomView builds an icon-plus-text tab view from two layouts.
 */
package com.alradex.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.R;

import java.util.List;

/**
 * @Title AlradexTabLayoutPagerAdapter.java 
 * @Package com.alradex.android.app 
 * @Description 这里是继承自FragmentStatePagerAdapter的一个抽象类
 */
public abstract class AlradexTabLayoutPagerAdapter extends FragmentStatePagerAdapter {
	
	protected final Context mContext;
	protected final FragmentManager mFragmentManager;
	protected final List<TabInfo> mTabInfoList;
	/**
	 * Filled only by putFragment; getFragment never adds to it.
	 */
	private SparseArray<Fragment> fragmentCache;

	public AlradexTabLayoutPagerAdapter(@NonNull Context context,
			FragmentManager fm, @NonNull List<TabInfo> tabInfoList) {
		super(fm);
		this.mContext = context;
		this.mFragmentManager = fm;
		this.mTabInfoList = tabInfoList;
		fragmentCache = new SparseArray<Fragment>();
	}

	@Override
	public int getCount() {
		// The page count always equals the size of the list given to the constructor.
		return this.mTabInfoList.size();
	}

	public Fragment getFragment(int position) {
		Fragment fragment = fragmentCache.get(position);
		if (fragment == null) {
			// The fragment built on a cache miss is not stored, so each such call asks getItem
			// again.
			fragment = getItem(position);
		}
		return fragment;
	}

	protected void putFragment(int position, Fragment fragment) {
		// Null fragments are ignored, so they never overwrite an existing entry.
		if (fragment != null) {
			fragmentCache.put(position, fragment);
		}
	}

	public void updateTab(TabLayout.Tab tab, TabInfo tabInfo, int position) {
		boolean nullTab = true;
		final int title = tabInfo.getTitle();
		// Resource ids are treated as set only when positive, so 0 means no title or no icon.
		if (title > 0) {
			tab.setText(title);
			nullTab = false;
		}
		final int iconId = tabInfo.getIcon();
		if (iconId > 0) {
			tab.setIcon(iconId);
			nullTab = false;
		}

		// Throws when a tab has neither a title nor an icon, which also stops the labelling loop
		// in the tab activity.
		if (nullTab) {
			throw new NullPointerException(
					"tab should at least have title or icon.");
		}
	}

	public View createCustomView() {
		LinearLayout parent = new LinearLayout(mContext);
		ImageView iconView = (ImageView) LayoutInflater.from(mContext)
				.inflate(R.layout.tablayout_tab_icon, parent, false);
		// The icon is placed at index 0, so it sits before the title in the horizontal layout.
		parent.addView(iconView, 0);
		TextView titleView = (TextView) LayoutInflater.from(mContext)
				.inflate(R.layout.tablayout_tab_text, parent, false);
		parent.addView(titleView);
		return parent;
	}

}
