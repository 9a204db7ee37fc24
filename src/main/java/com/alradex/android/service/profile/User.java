/*
 * Holds a user's id, username, email and photo URL, filled from JSON via Gson's SerializedName
 * keys and passed between Android components as a Parcelable. For BaseModel display it shows the
 * username as the first text line and the email as the second, and leaves the other slots null.
 */
package com.alradex.android.service.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class User extends BaseModel {
    @SerializedName("id")
    private int userId;
    @SerializedName("username")
    private String userName;
    @SerializedName("email")
    private String email;
    @SerializedName("photo")
    private String photo;

    /**
     * Reads id, username, email and photo in that order; writeToParcel must write them in the same
     * order.
     */
    public User(Parcel inParcel) {
        userId = inParcel.readInt();
        userName = inParcel.readString();
        email = inParcel.readString();
        photo = inParcel.readString();
    }

    public final int getId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoto() {
        return photo;
    }

    @Override
    public String getText1() {
        return getUserName();
    }

    /**
     * The title, third text line and both icon slots are null for a user.
     */
    @Override
    public String getTitleResId() {
        return null;
    }

    @Override
    public String getText2() {
        return getEmail();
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
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeString(photo);
    }

    /**
     * Both createFromParcel variants ignore the class loader and read through the same
     * constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.ClassLoaderCreator<User>() {
        @Override
        public User createFromParcel(Parcel inParcel, ClassLoader inLoader) {
            return new User(inParcel);
        }

        @Override
        public User createFromParcel(Parcel inParcel) {
            return new User(inParcel);
        }

        @Override
        public User[] newArray(int inSize) {
            return new User[inSize];
        }
    };

    @Override
    public String toString() {
        // Prints every field, with null fields shown as "null".
        return getClass().getName() + " <mId=" + getId() + ", mUserName=" + getUserName() +
                ", mEmail=" + getEmail() + ", mPhoto=" + getPhoto() + ">";
    }
}
