/*
 * Holds a tab's title and icon as ints. They are set through setters or through the Builder, which
 * copies its two fields into a new TabInfo on each build call.
 */
package com.alradex.android.app;

public class TabInfo {
	private int title;
	private int icon;

	public void setTitle(int title) {
		this.title = title;
	}

	public int getTitle() {
		return title;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Fields that are never set stay 0 in the built TabInfo.
	 */
	public static class Builder implements com.alradex.android.Builder<TabInfo> {

		private int title;
		private int icon;

		public Builder() {

		}

		public Builder title(int title) {
			this.title = title;
			return this;
		}

		public Builder icon(int icon) {
			this.icon = icon;
			return this;
		}

		@Override
		public TabInfo build() {
			final TabInfo tabInfo = new TabInfo();
			tabInfo.setTitle(title);
			tabInfo.setIcon(icon);
			return tabInfo;
		}
	}
}
