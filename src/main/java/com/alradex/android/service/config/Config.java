/*
 * Top-level remote configuration model that Gson fills from the config JSON. It carries splash,
 * popup banner and introduction values plus three nested models: AndroidConfig, PopupBanner and
 * PaymentConfig. Android version data can come either from the nested "android" object or from the
 * flat "androidVersionCode"/"androidVersionName" fields, and the getters prefer the nested object
 * when it exists. As a Parcelable, its constructor reads exactly the sequence writeToParcel
 * writes: seven strings, then the three nested parcelables.
 */
package com.alradex.android.service.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class Config extends BaseModel {

    @SerializedName("updated")
    private String mUpdatedAt;
    @SerializedName("splashUrl")
    private String mSplashUrl;
    @SerializedName("popupBannerUrl")
    private String mPopupBannerUrl;
    @SerializedName("popupBannerLinkUrl")
    private String mPopupBannerLinkUrl;
    @SerializedName("introduction")
    private String mIntroduction;
    /**
     * Flat version fields, consulted only when the nested "android" object is absent.
     */
    @SerializedName("androidVersionCode")
    private String mAndroidVersionCode;
    @SerializedName("androidVersionName")
    private String mAndroidVersionName;
    @SerializedName("android")
    private AndroidConfig mAndroidConfig;
    @SerializedName("popupBanner")
    private PopupBanner mPopupBanner;
    @SerializedName("paymentItem")
    private PaymentConfig mPaymentConfig;

    public Config(Parcel in) {
        mUpdatedAt = in.readString();
        mSplashUrl = in.readString();
        mPopupBannerUrl = in.readString();
        mPopupBannerLinkUrl = in.readString();
        mIntroduction = in.readString();
        mAndroidVersionCode = in.readString();
        mAndroidVersionName = in.readString();
        // Each nested model is read with its own class loader so that its CREATOR can be found; a
        // null written by writeParcelable comes back as null.
        mAndroidConfig = in.readParcelable(AndroidConfig.class.getClassLoader());
        mPopupBanner = in.readParcelable(PopupBanner.class.getClassLoader());
        mPaymentConfig = (PaymentConfig) in.readParcelable(PaymentConfig.class.getClassLoader());
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getSplashUrl() {
        return mSplashUrl;
    }

    public String getPopupBannerUrl() {
        return mPopupBannerUrl;
    }

    public String getPopupBannerLinkUrl() {
        return mPopupBannerLinkUrl;
    }

    public String getIntroductionImageKey() {
        return mIntroduction;
    }

    /**
     * A present nested AndroidConfig decides the answer alone, even when its own code fails to
     * parse and yields 1 while the flat field holds a valid number. Otherwise the flat string is
     * parsed, and null or non-numeric text gives 1.
     */
    public int getAndroidVersionCode() {
        int v = 1;
        if (mAndroidConfig != null) {
            return mAndroidConfig.getVersionCode();
        }
        try {
            v = Integer.valueOf(mAndroidVersionCode);
        } catch (NumberFormatException e) {
            v = 1;
        }
        return v;
    }

    /**
     * Uses the same precedence as the version code but has no default, so the result is null when
     * neither source has a name.
     */
    public String getAndroidVersionName() {
        if (mAndroidConfig != null) {
            return mAndroidConfig.getVersionName();
        }
        return mAndroidVersionName;
    }

    /**
     * Null when the JSON has no "android" object or when the Parcel held null.
     */
    @Nullable
    public AndroidConfig getAndroidConfig() {
        return mAndroidConfig;
    }

    public PopupBanner getPopupBanner() {
        return mPopupBanner;
    }

    /**
     * May be null when the JSON has no "paymentItem" object.
     */
    public PaymentConfig getPaymentItemConfig() {
        return mPaymentConfig;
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
        dest.writeString(mUpdatedAt);
        dest.writeString(mSplashUrl);
        dest.writeString(mPopupBannerUrl);
        dest.writeString(mPopupBannerLinkUrl);
        dest.writeString(mIntroduction);
        dest.writeString(mAndroidVersionCode);
        dest.writeString(mAndroidVersionName);
        // Nested models go after all the strings because the constructor relies on this order.
        // writeParcelable also records each class name so the reader can rebuild the object.
        dest.writeParcelable(mAndroidConfig, flags);
        dest.writeParcelable(mPopupBanner, flags);
        dest.writeParcelable(mPaymentConfig, flags);
    }

    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.ClassLoaderCreator<Config>() {

        @Override
        public Config createFromParcel(Parcel source, ClassLoader loader) {
            return new Config(source);
        }

        @Override
        public Config createFromParcel(Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    @Override
    public String toString() {
        // The flat version fields are not printed; nested models appear through their own
        // toString.
        return getClass().getName() + " <mUpdatedAt=" + getUpdatedAt() +
                ", mSplashUrl=" + getSplashUrl() + ", mPopupBannerUrl=" + getPopupBannerUrl() +
                ", mPopupBannerLinkUrl=" + getPopupBannerLinkUrl() + ", mIntroduction=" + getIntroductionImageKey() +
                ", mAndroidConfig=" + getAndroidConfig() + ", mPopupBanner=" + getPopupBanner() +
                ", mPaymentConfig=" + getPaymentItemConfig() + ">";
    }
}
