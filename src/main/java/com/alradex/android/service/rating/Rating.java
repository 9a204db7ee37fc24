/*
 * Models one user rating (score, title, description, author and timestamps) parsed by Gson from
 * JSON and sent between components as a Parcelable. It also fills the BaseModel accessors: the
 * title serves as getText1, and the remaining text, icon and resource getters return null. Parcel
 * reads in the constructor mirror writeToParcel field by field, including the nested author.
 */
package com.alradex.android.service.rating;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class Rating extends BaseModel {

	@SerializedName("ratingId")
	private int ratingId;

	@SerializedName("created")
	private String createdAt;

	@SerializedName("updated")
	private String updatedAt;

	@SerializedName("rating")
	private float rating;

	@SerializedName("title")
	private String title;

	@SerializedName("description")
	private String description;

	@SerializedName("author")
	private User author;

	/**
	 * Field order here must match writeToParcel exactly; the author comes last as a nested
	 * Parcelable that may be null.
	 */
	public Rating(Parcel in) {
		this.ratingId = in.readInt();
		this.createdAt = in.readString();
		this.updatedAt = in.readString();
		this.rating = in.readFloat();
		this.title = in.readString();
		this.description = in.readString();
		// Matches writeParcelable in writeToParcel
		this.author = in.readParcelable(User.class.getClassLoader());
	}

	/**
	 * Declared final, so subclasses always report ratingId as the id.
	 */
	public final int getId() {
		return ratingId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public float getRating() {
		return rating;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public User getAuthor() {
		return author;
	}

	@Override
	public String getText1() {
		return title;
	}

	@Override
	public String getText2() {
		return null;
	}

	@Override
	public String getText3() {
		return null;
	}

	@Override
	public String getIconUrl() {
		return null;
	}

	@Override
	public String getIconResId() {
		return null;
	}

	@Override
	public String getTitleResId() {
		return null;
	}


	/* Parcelable */
	public static final Parcelable.Creator<Rating> CREATOR =
			new Parcelable.ClassLoaderCreator<Rating>() {

				@Override
				public Rating createFromParcel(Parcel in) {
					return Rating.fromParcel(in);
				}

				// The class loader argument is unused; the constructor picks User's class loader
				// itself for the author.
				public Rating createFromParcel(Parcel in, ClassLoader loader) {
					return Rating.fromParcel(in, loader);
				}

				@Override
				public Rating[] newArray(int size) {
					return Rating.newRatingArray(size);
				}

			};

	private static Rating fromParcel(Parcel in, ClassLoader loader) {
		return new Rating(in);
	}

	private static Rating fromParcel(Parcel in) {
		return new Rating(in);
	}

	private static Rating[] newRatingArray(int size) {
		return new Rating[size];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ratingId);
		dest.writeString(createdAt);
		dest.writeString(updatedAt);
		dest.writeFloat(rating);
		dest.writeString(title);
		dest.writeString(description);
		// writeParcelable records the author's class name before its data, which is what lets
		// readParcelable rebuild it with the given loader.
		dest.writeParcelable(author, flags);
	}

	@Override
	public String toString() {
		return getClass().getName() + " <"
				+ "mId=" + getId() + ", "
				+ "mCreatedAt=" + getCreatedAt() + ", "
				+ "mUpdatedAt=" + getUpdatedAt() + ", "
				+ "mRating=" + getRating() + ", "
				+ "mTitle=" + getTitle() + ", "
				+ "mDescription=" + getDescription() + ", "
				+ "mAuthor=" + getAuthor()
				+ ">";
	}

}
