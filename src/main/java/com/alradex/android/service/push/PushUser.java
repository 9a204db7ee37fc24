/*
 * Extends User with a token string, so Gson can fill it from a "token" field and it can travel in
 * a Parcel after the inherited User fields.
 */
package com.alradex.android.service.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class PushUser extends User {

	@SerializedName("token")
	private String token;

	public PushUser(Parcel in) {
		super(in);
		// Read after super(in) because writeToParcel writes the token after the User fields;
		// changing either order misaligns every later read.
		this.token = in.readString();
	}

	public String getToken() {
		return token;
	}


	/* Parcelable */
	public static final Parcelable.Creator<PushUser> CREATOR =
			new Parcelable.ClassLoaderCreator<PushUser>() {

				@Override
				public PushUser createFromParcel(Parcel in) {
					return PushUser.fromParcel(in);
				}

				// The class loader is ignored; both overloads construct the user the same way from
				// the parcel.
				public PushUser createFromParcel(Parcel in, ClassLoader loader) {
					return PushUser.fromParcel(in, loader);
				}

				@Override
				public PushUser[] newArray(int size) {
					return PushUser.newPushUserArray(size);
				}

			};

	private static PushUser fromParcel(Parcel in, ClassLoader loader) {
		return new PushUser(in);
	}

	private static PushUser fromParcel(Parcel in) {
		return new PushUser(in);
	}

	private static PushUser[] newPushUserArray(int size) {
		return new PushUser[size];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(token);
	}

	@Override
	public String toString() {
		return getClass().getName() + " <"
				+ "mId=" + getId() + ", "
				+ "mUserName=" + getUserName() + ", "
				+ "mEmail=" + getEmail() + ", "
				+ "mPhoto=" + getPhoto() + ", "
				+ "mToken=" + getToken()
				+ ">";
	}

}
