/*
 * Groups payment item statuses from the "paymentItem" JSON object and lets callers look one up by
 * an int type. Only a splash entry exists; it is held as a PaymentItemSplashConfig and exposed
 * through the PaymentItemStatus interface. It is parceled as a single nested parcelable so the
 * object can be passed inside Config.
 */
package com.alradex.android.service.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.service.payment.PaymentItemStatus;
import com.google.gson.annotations.SerializedName;

/**
 * PaymentItem Config 들을 type 별로 Mapping 한다.
 */
public class PaymentConfig extends BaseModel {

    @SerializedName("splash")
    private PaymentItemSplashConfig mSplash;

    /**
     * Reads back the one parcelable that writeToParcel wrote; a null written there comes back as
     * null.
     */
    public PaymentConfig(Parcel in) {
        mSplash = (PaymentItemSplashConfig) in.readParcelable(PaymentItemSplashConfig.class.getClassLoader());
    }

    /**
     * Type 513, the value PaymentItemSplashConfig.getType also returns, maps to the splash entry.
     * Every other type returns null, and 513 also returns null when the JSON had no "splash"
     * object.
     */
    @Nullable
    public PaymentItemStatus getStatus(int type) {
        PaymentItemStatus s = null;
        switch (type) {
            // splash payment item type
            case 513:
                s = mSplash;
                break;
        }
        return s;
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
        // There is only one field, but any new field must be added at the same position here and
        // in the Parcel constructor.
        dest.writeParcelable(mSplash, flags);
    }

    public static final Parcelable.Creator<PaymentConfig> CREATOR = new Parcelable.ClassLoaderCreator<PaymentConfig>() {

        @Override
        public PaymentConfig createFromParcel(Parcel source, ClassLoader loader) {
            return new PaymentConfig(source);
        }

        @Override
        public PaymentConfig createFromParcel(Parcel source) {
            return new PaymentConfig(source);
        }

        @Override
        public PaymentConfig[] newArray(int size) {
            return new PaymentConfig[size];
        }
    };

    @Override
    public String toString() {
        // Prints the nested splash entry through its own toString, or "null" when it is absent.
        return getClass().getName() + " <mSplash=" + mSplash + ">";
    }
}
