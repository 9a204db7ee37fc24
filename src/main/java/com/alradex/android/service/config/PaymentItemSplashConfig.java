/*
 * Paid status of the splash payment item, read from a "paid" JSON boolean and exposed through
 * PaymentItemStatus with a fixed type. PaymentConfig returns this object when asked for the same
 * type value, so the two numbers must stay equal. It parcels its one boolean as an int.
 */
package com.alradex.android.service.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.service.payment.PaymentItemStatus;
import com.google.gson.annotations.SerializedName;

public class PaymentItemSplashConfig extends BaseModel implements PaymentItemStatus {

    @SerializedName("paid")
    private boolean mPaid;

    public PaymentItemSplashConfig(Parcel in) {
        // Only 1 reads as true. writeToParcel writes 1 for true and 0 for false, so a round trip
        // keeps the value.
        mPaid = in.readInt() == 1;
    }

    /**
     * Must match the case in PaymentConfig.getStatus, or lookups by this type would stop finding
     * this entry.
     */
    @Override
    public int getType() {
        // splash payment item type
        return 513;
    }

    @Override
    public boolean isPaid() {
        // False when the JSON omits "paid", since Gson then leaves the boolean at its default.
        return mPaid;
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
        // Encodes the flag as 1 or 0 to match the equality check in the Parcel constructor.
        dest.writeInt(mPaid ? 1 : 0);
    }

    public static final Parcelable.Creator<PaymentItemSplashConfig> CREATOR = new Parcelable.ClassLoaderCreator<PaymentItemSplashConfig>() {

        @Override
        public PaymentItemSplashConfig createFromParcel(Parcel source, ClassLoader loader) {
            return new PaymentItemSplashConfig(source);
        }

        @Override
        public PaymentItemSplashConfig createFromParcel(Parcel source) {
            return new PaymentItemSplashConfig(source);
        }

        @Override
        public PaymentItemSplashConfig[] newArray(int size) {
            return new PaymentItemSplashConfig[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() + " <mPaid=" + isPaid() + ">";
    }
}
