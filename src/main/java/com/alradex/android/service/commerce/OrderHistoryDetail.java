/*
 * Groups an order's info, delivery info, payment info and deals, as Gson fills them from the order
 * detail JSON. The three info objects are parcelled with writeParcelable, which stores each
 * object's class name, and are read back with their own classes' loaders. The deals are parcelled
 * as a typed array and rebuilt with OrderDeal.CREATOR.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@SuppressWarnings("unused")
public final class OrderHistoryDetail implements Parcelable {

    @SerializedName("orderInfo")
    private OrderInfo orderInfo;

    /**
     * The JSON key "deliveryInfo" maps to shippingInfo.
     */
    @SerializedName("deliveryInfo")
    private OrderHistoryShippingInfo shippingInfo;

    @SerializedName("paymentInfo")
    private OrderHistoryPaymentInfo paymentInfo;

    @SerializedName("deals")
    private OrderDeal[] orderDeals;

    public OrderHistoryDetail(Parcel in) {
        // Must mirror writeParcelable in writeToParcel
        orderInfo = in.readParcelable(OrderInfo.class.getClassLoader());
        shippingInfo = in.readParcelable(OrderHistoryShippingInfo.class.getClassLoader());
        paymentInfo = in.readParcelable(OrderHistoryPaymentInfo.class.getClassLoader());
        // OrderDeal.CREATOR must be used, because each element was written in the longer OrderDeal
        // format.
        orderDeals = in.createTypedArray(OrderDeal.CREATOR);
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public OrderHistoryShippingInfo getShippingInfo() {
        return shippingInfo;
    }

    public OrderHistoryPaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public OrderDeal[] getOrderDeals() {
        return orderDeals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null member is written as a null marker, and readParcelable returns null for it, so
        // absent sections survive parcelling as null.
        dest.writeParcelable(orderInfo, flags);
        dest.writeParcelable(shippingInfo, flags);
        dest.writeParcelable(paymentInfo, flags);
        dest.writeTypedArray(orderDeals, flags);
    }

    @Override
    public String toString() {
        // Relies on each nested type's own toString, and prints the deals element by element.
        return getClass().getName() + " <mOrderInfo=" + getOrderInfo() +
                ", mShippingInfo=" + getShippingInfo() +
                ", mPaymentInfo=" + getPaymentInfo() +
                ", mOrderDeals=" + Arrays.toString(getOrderDeals()) +
                ">";
    }

    /**
     * Both overloads ignore the ClassLoader passed in. The constructor supplies a class-specific
     * loader for each nested object.
     */
    public static final Parcelable.Creator<OrderHistoryDetail> CREATOR
            = new Parcelable.ClassLoaderCreator<OrderHistoryDetail>() {

        @Override
        public OrderHistoryDetail[] newArray(int size) {
            return new OrderHistoryDetail[size];
        }

        @Override
        public OrderHistoryDetail createFromParcel(Parcel in) {
            return new OrderHistoryDetail(in);
        }

        @Override
        public OrderHistoryDetail createFromParcel(Parcel in, ClassLoader loader) {
            return new OrderHistoryDetail(in);
        }
    };
}
