/*
 * Holds the summary of one order (id, name, status, prices, timestamps), filled by Gson from JSON
 * and moved between components as a Parcel. Unlike the payment and shipping types, it mixes a long
 * and floats with strings. The Parcel constructor must therefore read each value with the typed
 * call that matches writeToParcel, in the same order. Prices are kept as sent; nothing here adds
 * price and shippingCost into totalPrice.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class OrderInfo extends BaseModel {

    @Override
    public String getTitleResId() {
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
    public String getText1() {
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



    /**
     * Gson converts the orderId number to long; a missing key leaves 0.
     */
    @SerializedName("orderId")
    private long id;

    @SerializedName("orderName")
    private String name;

    @SerializedName("orderStatusCode")
    private String statusCode;

    @SerializedName("orderStatus")
    private String status;

    /**
     * Prices are float, so large or fractional values may not be exact: a price of 12345678.9 is
     * stored as 12345679.
     */
    @SerializedName("orderPrice")
    private float price;

    @SerializedName("deliveryPrice")
    private float shippingCost;

    @SerializedName("totalPrice")
    private float totalPrice;

    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    /**
     * Sequence is a long, three strings, three floats and two strings; reading a float where a
     * long was written would shift every later read.
     */
    public OrderInfo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        statusCode = in.readString();
        status = in.readString();
        price = in.readFloat();
        shippingCost = in.readFloat();
        totalPrice = in.readFloat();
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    /**
     * Final, so subclasses cannot change how the identifier is returned.
     */
    public final long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }

    public float getPrice() {
        return price;
    }

    public float getShippingCost() {
        return shippingCost;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the constructor's read sequence exactly, type by type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(statusCode);
        dest.writeString(status);
        dest.writeFloat(price);
        dest.writeFloat(shippingCost);
        dest.writeFloat(totalPrice);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    /**
     * Found by its name during unparcelling; the overload taking a loader ignores it.
     */
    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.ClassLoaderCreator<OrderInfo>() {

        @Override
        public OrderInfo createFromParcel(Parcel source) {
            return new OrderInfo(source);
        }

        @Override
        public OrderInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new OrderInfo(source);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() + " <mId=" + getId()
                + ", mName=" + getName()
                + ", mStatusCode=" + getStatusCode()
                + ", mStatus=" + getStatus()
                + ", mPrice=" + getPrice()
                + ", mShippingCost=" + getShippingCost()
                + ", mTotalPrice=" + getTotalPrice()
                + ", mCreatedAt=" + getCreatedAt()
                + ", mUpdatedAt=" + getUpdatedAt()
                + ">";
    }
}
