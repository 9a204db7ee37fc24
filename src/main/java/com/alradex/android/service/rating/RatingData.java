/*
 * Holds one page of ratings with paging figures and the average score, mapped by Gson from its
 * JSON keys and transported as a Parcelable. Its constructor and writeToParcel must keep the same
 * field order, with the rating array read back through Rating.CREATOR.
 */
package com.alradex.android.service.rating;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public final class RatingData implements Parcelable {

	@SerializedName("totalItems")
	private int totalCount;

	@SerializedName("startIndex")
	private int startIndex;

	@SerializedName("itemsPerPage")
	private int itemsPerPage;

	@SerializedName("averageRating")
	private float averageRating;

	@SerializedName("items")
	private Rating[] ratings;

	public RatingData(Parcel in) {
		this.totalCount = in.readInt();
		this.startIndex = in.readInt();
		this.itemsPerPage = in.readInt();
		this.averageRating = in.readFloat();
		// A null ratings array survives the round trip as null, since writeTypedArray stores -1
		// and createTypedArray returns null for it.
		this.ratings = in.createTypedArray(Rating.CREATOR);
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

	public float getAverageRating() {
		return averageRating;
	}

	public Rating[] getRatings() {
		return ratings;
	}


	/* Parcelable */
	public static final Parcelable.Creator<RatingData> CREATOR =
			new Parcelable.ClassLoaderCreator<RatingData>() {

				@Override
				public RatingData createFromParcel(Parcel in) {
					return RatingData.fromParcel(in);
				}

				// The loader is ignored; both creation paths call the same constructor.
				public RatingData createFromParcel(Parcel in, ClassLoader loader) {
					return RatingData.fromParcel(in, loader);
				}

				@Override
				public RatingData[] newArray(int size) {
					return RatingData.newRatingDataArray(size);
				}

			};

	private static RatingData fromParcel(Parcel in, ClassLoader loader) {
		return new RatingData(in);
	}

	private static RatingData fromParcel(Parcel in) {
		return new RatingData(in);
	}

	private static RatingData[] newRatingDataArray(int size) {
		return new RatingData[size];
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
		// Written as a float between the paging ints and the array, matching the read order in the
		// constructor.
		dest.writeFloat(averageRating);
		dest.writeTypedArray(ratings, flags);
	}

	@Override
	public String toString() {
		return getClass().getName() + " <"
				+ "mTotalCount=" + getTotalCount() + ", "
				+ "mStartIndex=" + getStartIndex() + ", "
				+ "mItemsPerPage=" + getItemsPerPage() + ", "
				+ "mAverageRating=" + getAverageRating() + ", "
				+ "mRatings=" + Arrays.toString(getRatings())
				+ ">";
	}

}
