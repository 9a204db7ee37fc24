/*
 * Holds the Android build information from the remote config: a version code, a version name and
 * an APK file name. Gson fills these fields from JSON, and the object travels between components
 * as a Parcelable. Raw strings are kept as received and only normalized when read: getVersionCode
 * turns the code into an int with a fallback, and getApkName guarantees an ".apk" suffix. The
 * Parcel constructor and writeToParcel must keep the same field order.
 */
package com.alradex.android.service.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

public class AndroidConfig extends BaseModel {

    @SerializedName("versionCode")
    private String mVersionCode;
    @SerializedName("versionName")
    private String mVersionName;
    @SerializedName("apk")
    private String mApkName;

    public AndroidConfig(Parcel in) {
        mVersionCode = in.readString();
        mVersionName = in.readString();
        mApkName = in.readString();
    }

    /**
     * Parses the stored string. Null, blank or non-numeric text such as "1.2" makes
     * Integer.valueOf throw NumberFormatException, so the result falls back to 1, while "42" gives
     * 42.
     */
    public int getVersionCode() {
        int v = 1;
        try {
            v = Integer.valueOf(mVersionCode);
        } catch (NumberFormatException e) {
            v = 1;
        }
        return v;
    }

    public String getVersionName() {
        return mVersionName;
    }

    /**
     * Null or empty names give the default "app-debug.apk". "release.APK" is kept as is because
     * the suffix check ignores case, and "release" becomes "release.apk".
     */
    public String getApkName() {
        if (TextUtils.isEmpty(mApkName)) {
            return "app-debug.apk";
        }
        if (StringUtils.endsWithIgnoreCase(mApkName, ".apk")) {
            return mApkName;
        } else {
            return mApkName + ".apk";
        }
    }

    /**
     * These display accessors come from BaseModel; this config has no text or icons, so each one
     * returns null.
     */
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
        // Writes in the same order the Parcel constructor reads; reordering either side would
        // shift values into the wrong fields.
        dest.writeString(mVersionCode);
        dest.writeString(mVersionName);
        dest.writeString(mApkName);
    }

    public static final Parcelable.Creator<AndroidConfig> CREATOR = new Parcelable.ClassLoaderCreator<AndroidConfig>() {

        @Override
        public AndroidConfig createFromParcel(Parcel source, ClassLoader loader) {
            return new AndroidConfig(source);
        }

        @Override
        public AndroidConfig createFromParcel(Parcel source) {
            return new AndroidConfig(source);
        }

        @Override
        public AndroidConfig[] newArray(int size) {
            return new AndroidConfig[size];
        }
    };

    @Override
    public String toString() {
        // Prints the normalized values from the getters, not the raw fields, so a missing APK name
        // shows as the default name.
        return getClass().getName() + " <mVersionCode=" + getVersionCode() +
                ", mVersionName=" + getVersionName() + ", mApkName=" + getApkName() + ">";
    }
}
