/*
 * Describes one user article as received in JSON, with Gson mapping the snake_case keys named in
 * the annotations onto the fields. It can be passed between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel must read and write the fields in the same order and
 * with the same types, since a Parcel carries no field names. The BaseModel text and icon getters
 * all return null here, so the title, image URL and other fields are read through their own
 * getters.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class UserArticleItem extends BaseModel {

    @SerializedName("data_id")
    private int mDataId;

    @SerializedName("datablock_id")
    private int mDataBlockId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("image")
    private String mImage;

    /**
     * Nested user object; it is parcelled as its own Parcelable rather than field by field.
     */
    @SerializedName("author")
    private User mAuthor;

    /**
     * Kept as the raw string from the JSON; no date parsing happens in this class.
     */
    @SerializedName("created")
    private String mCreated;

    @SerializedName("updated")
    private String mUpdated;

    @SerializedName("views")
    private int mViews;

    @SerializedName("is_deleted")
    private boolean mIsDeleted;

    public UserArticleItem(Parcel in) {
        mDataId = in.readInt();
        mDataBlockId = in.readInt();
        mTitle = in.readString();
        mImage = in.readString();
        // User's class loader is passed so the nested Parcelable's creator can be found when
        // unparcelling.
        mAuthor = in.readParcelable(User.class.getClassLoader());
        mCreated = in.readString();
        mUpdated = in.readString();
        mViews = in.readInt();
        // The boolean travels as an int, and only 1 reads back as true, so any other value becomes
        // false.
        mIsDeleted = in.readInt() == 1;
    }

    public int getDataId() {
        return mDataId;
    }

    public int getDataBlockId() {
        return mDataBlockId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getImageUrl() {
        return mImage;
    }

    public User getAuthor() {
        return mAuthor;
    }

    public String getCreated() {
        return mCreated;
    }

    public String getUpdated() {
        return mUpdated;
    }

    public int getViews() {
        return mViews;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    @Override
    public String getText1() {
        return null;
    }

    @Override
    public String getTitleResId() {
        return null;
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDataId);
        dest.writeInt(mDataBlockId);
        dest.writeString(mTitle);
        dest.writeString(mImage);
        // Written with writeParcelable, which records the class name so readParcelable in the
        // constructor can rebuild the User; a null author round-trips as null.
        dest.writeParcelable(getAuthor(), flags);
        dest.writeString(mCreated);
        dest.writeString(mUpdated);
        dest.writeInt(mViews);
        dest.writeInt(mIsDeleted ? 1 : 0);
    }

    /**
     * Both createFromParcel variants ignore any supplied class loader and build the item through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<UserArticleItem> CREATOR
        = new Parcelable.ClassLoaderCreator<UserArticleItem>() {
        @Override
        public UserArticleItem createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public UserArticleItem createFromParcel(Parcel source, ClassLoader loader) {
            return createItem(source, loader);
        }

        @Override
        public UserArticleItem[] newArray(int size) {
            return createItemArray(size);
        }

        public UserArticleItem createItem(Parcel source, ClassLoader loader) {
            return new UserArticleItem(source);
        }

        public UserArticleItem createItem(Parcel source) {
            return new UserArticleItem(source);
        }

        public UserArticleItem[] createItemArray(int size) {
            return new UserArticleItem[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() +
            " <mDataId=" + getDataId()
            + ", mDataBlockId=" + getDataBlockId()
            + ", mTitle=" + getTitle()
            + ", mImage=" + getImageUrl()
            + ", mAuthor=" + getAuthor()
            + ", mCreated=" + getCreated()
            + ", mUpdated=" + getUpdated()
            + ", mViews=" + getViews()
            + ", mIsDeleted=" + isDeleted()
            + ">";
    }

}
