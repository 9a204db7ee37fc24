/*
 * Holds one page of push users with total count, start index and page size, mapped by Gson from
 * the JSON keys and passed between components as a Parcelable. The constructor and writeToParcel
 * must handle the fields in the same order.
 */
package com.alradex.android.service.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public final class PushUserData implements Parcelable {

	@SerializedName("totalItems")
	private int totalCount;

	@SerializedName("startIndex")
	private int startIndex;

	@SerializedName("itemsPerPage")
	private int itemsPerPage;

	@SerializedName("items")
	private PushUser[] pushUsers;

	public PushUserData(Parcel in) {
		this.totalCount = in.readInt();
		this.startIndex = in.readInt();
		this.itemsPerPage = in.readInt();
		// createTypedArray reads the length written by writeTypedArray, so a null array written as
		// length -1 comes back null rather than empty.
		this.pushUsers = in.createTypedArray(PushUser.CREATOR);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public PushUser[] getPushUsers() {
		return pushUsers;
	}


	/* Parcelable */
	public static final Parcelable.Creator<PushUserData> CREATOR =
			new Parcelable.ClassLoaderCreator<PushUserData>() {

				@Override
				public PushUserData createFromParcel(Parcel in) {
					return PushUserData.fromParcel(in);
				}

				public PushUserData createFromParcel(Parcel in, ClassLoader loader) {
					return PushUserData.fromParcel(in, loader);
				}

				@Override
				public PushUserData[] newArray(int size) {
					return PushUserData.newPushUserDataArray(size);
				}

			};

	private static PushUserData fromParcel(Parcel in, ClassLoader loader) {
		return new PushUserData(in);
	}

	private static PushUserData fromParcel(Parcel in) {
		return new PushUserData(in);
	}

	private static PushUserData[] newPushUserDataArray(int size) {
		return new PushUserData[size];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(totalCount);
		dest.writeInt(startIndex);
		dest.writeInt(itemsPerPage);
		// Each element is written through PushUser.writeToParcel, which is why the reader passes
		// PushUser.CREATOR to rebuild them.
		dest.writeTypedArray(pushUsers, flags);
	}

	@Override
	public String toString() {
		return getClass().getName() + " <"
				+ "mTotalCount=" + getTotalCount() + ", "
				+ "mStartIndex=" + getStartIndex() + ", "
				+ "mItemsPerPage=" + getItemsPerPage() + ", "
				+ "mPushUsers=" + Arrays.toString(getPushUsers())
				+ ">";
	}

}
