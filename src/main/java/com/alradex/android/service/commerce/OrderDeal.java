/*
 * Extends Deal with the display strings, numeric prices and ordered products found in an order's
 * deal entry. Gson fills the extra fields from their own JSON keys. For parcelling, Deal's fields
 * come first through super, and then this class's fields follow in a fixed order that the
 * constructor repeats. Only the three price fields can be changed after creation.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@SuppressWarnings("unused")
public final class OrderDeal extends Deal {

    @SerializedName("dealTitle")
    private String displayTitle;

    @SerializedName("dealSubTitle")
    private String displaySubTitle;

    /**
     * The price and discount here are display strings, kept apart from the float amounts below.
     */
    @SerializedName("dealPrice")
    private String displayPrice;

    @SerializedName("discountRate")
    private String displayDiscountRate;

    @SerializedName("dealImage")
    private String displayImage;

    /**
     * The float amounts come from "dealProductPrice", "dealDeliveryFee" and "dealTotalPrice".
     */
    @SerializedName("dealProductPrice")
    private float productPrice;

    @SerializedName("dealDeliveryFee")
    private float shippingCost;

    @SerializedName("dealTotalPrice")
    private float totalPrice;

    /**
     * Kept separately from the inherited products array. Each array is parcelled with its own
     * CREATOR.
     */
    @SerializedName("orderProducts")
    private OrderProduct[] orderProducts;

    /**
     * super(in) must come first, because Deal's fields come before this class's fields in the
     * parcel.
     */
    public OrderDeal(Parcel in) {
        super(in);
        displayTitle = in.readString();
        displaySubTitle = in.readString();
        displayPrice = in.readString();
        displayDiscountRate = in.readString();
        displayImage = in.readString();
        // The floats are read as product price, shipping cost and then total, matching the write
        // order.
        productPrice = in.readFloat();
        shippingCost = in.readFloat();
        totalPrice = in.readFloat();
        orderProducts = in.createTypedArray(OrderProduct.CREATOR);
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getDisplaySubTitle() {
        return displaySubTitle;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public String getDisplayDiscountRate() {
        return displayDiscountRate;
    }

    public String getDisplayImage() {
        return displayImage;
    }

    public float getProductPrice() {
        return productPrice;
    }

    /**
     * None of these setters recomputes totalPrice, so a caller that changes the product price or
     * shipping cost must set the total too.
     */
    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    public float getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(float shippingCost) {
        this.shippingCost = shippingCost;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;
    }

    public OrderProduct[] getOrderProducts() {
        return orderProducts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Calling super first keeps Deal's fields at the front, where the constructor's super(in)
        // expects them.
        super.writeToParcel(dest, flags);
        dest.writeString(displayTitle);
        dest.writeString(displaySubTitle);
        dest.writeString(displayPrice);
        dest.writeString(displayDiscountRate);
        dest.writeString(displayImage);
        dest.writeFloat(productPrice);
        dest.writeFloat(shippingCost);
        dest.writeFloat(totalPrice);
        // This is the last item in the parcel. Any new field goes after it in both this method and
        // the constructor.
        dest.writeTypedArray(orderProducts, flags);
    }

    @Override
    public String toString() {
        // Lists the inherited fields through their getters, so all fields print inside one
        // bracket.
        return getClass().getName() + " <mId=" + getId() +
                ", mDataBlockId=" + getDataBlockId() +
                ", mDataId=" + getDataId() +
                ", mDealStateCode=" + getDealStateCode() +
                ", mDealState=" + getDealState() +
                ", mStartDate=" + getStartDate() +
                ", mEndDate=" + getEndDate() +
                ", mDealType=" + getDealType() +
                ", mProducts=" + Arrays.toString(getProducts()) +
                ", mCreatedAt=" + getCreatedAt() +
                ", mUpdatedAt=" + getUpdatedAt() +
                ", mDisplayTitle=" + getDisplayTitle() +
                ", mDisplaySubTitle=" + getDisplaySubTitle() +
                ", mDisplayPrice=" + getDisplayPrice() +
                ", mDisplayDiscountRate=" + getDisplayDiscountRate() +
                ", mDisplayImage=" + getDisplayImage() +
                ", mProductPrice=" + getProductPrice() +
                ", mShippingCost=" + getShippingCost() +
                ", mTotalPrice=" + getTotalPrice() +
                ", mOrderProducts=" + Arrays.toString(getOrderProducts()) +
                ">";
    }

    /**
     * Reads the full OrderDeal format. OrderHistoryDetail uses it to rebuild its deals array.
     */
    public static final Parcelable.Creator<OrderDeal> CREATOR
            = new Parcelable.ClassLoaderCreator<OrderDeal>() {

        @Override
        public OrderDeal[] newArray(int size) {
            return new OrderDeal[size];
        }

        @Override
        public OrderDeal createFromParcel(Parcel in) {
            return new OrderDeal(in);
        }

        @Override
        public OrderDeal createFromParcel(Parcel in, ClassLoader loader) {
            return new OrderDeal(in);
        }
    };

}
