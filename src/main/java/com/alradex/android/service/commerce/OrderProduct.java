/*
 * Extends Product with per-order data: shipping terms, carrier code, invoice number, ordered
 * quantity and the price charged. Its parcel holds Product's fields followed by these five,
 * because both the constructor and writeToParcel call the superclass first. Its own price field
 * hides Product's private one, so getPrice returns the order price instead of the sales price.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OrderProduct extends Product {

    @SerializedName("deliveryCondition")
    private String shippingCondition;

    @SerializedName("deliveryCompanyCode")
    private String shippingCompany;

    @SerializedName("invoiceNumber")
    private String invoiceNumber;

    @SerializedName("orderQuantity")
    private int quantity;

    /**
     * Separate from Product's salesPrice field; Gson fills both from the same JSON object under
     * their different keys.
     */
    @SerializedName("orderPrice")
    private float price;

    /**
     * super(in) consumes the Product fields first, so the reads below start exactly where
     * Product's writeToParcel stopped.
     */
    public OrderProduct(Parcel in) {
        super(in);
        shippingCondition = in.readString();
        shippingCompany = in.readString();
        invoiceNumber = in.readString();
        quantity = in.readInt();
        price = in.readFloat();
    }

    public String getShippingCondition() {
        return shippingCondition;
    }

    public String getShippingCompany() {
        return shippingCompany;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Overrides Product.getPrice, so code holding this object as a Product gets orderPrice, not
     * salesPrice.
     */
    @Override
    public float getPrice() {
        return price;
    }

    /**
     * Superclass fields go first; putting them after the extra fields would break the constructor
     * above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(shippingCondition);
        dest.writeString(shippingCompany);
        dest.writeString(invoiceNumber);
        dest.writeInt(quantity);
        dest.writeFloat(price);
    }

    /**
     * Hides Product.CREATOR, so unparcelling an OrderProduct by its class name finds this creator
     * and reads the five extra fields too.
     */
    public static final Parcelable.Creator<OrderProduct> CREATOR = new Parcelable.ClassLoaderCreator<OrderProduct>() {

        @Override
        public OrderProduct createFromParcel(Parcel source) {
            return new OrderProduct(source);
        }

        @Override
        public OrderProduct createFromParcel(Parcel source, ClassLoader loader) {
            return new OrderProduct(source);
        }

        @Override
        public OrderProduct[] newArray(int size) {
            return new OrderProduct[size];
        }
    };

    @Override
    public String toString() {
        // Both mPrice and mOrderPrice call the overridden getPrice, so the two entries show the
        // same order price.
        return getClass().getName() + " <mId=" + getId()
                + ", mProductName=" + getProductName()
                + ", mPrice=" + getPrice()
                + ", mStockQuantity=" + getStockQuantity()
                + ", mPurchaseLimit=" + getPurchaseLimit()
                + ", mDisplayStateCode=" + getDisplayStateCode()
                + ", mDisplayState=" + getDisplayState()
                + ", mCompanyCode=" + getCompanyCode()
                + ", mCompany=" + getCompany()
                + ", mCreatedAt=" + getCreatedAt()
                + ", mUpdatedAt=" + getUpdatedAt()
                + ", mShippingCondition=" + getShippingCondition()
                + ", mShippingCompany=" + getShippingCompany()
                + ", mInvoiceNumber=" + getInvoiceNumber()
                + ", mOrderQuantity=" + getQuantity()
                + ", mOrderPrice=" + getPrice()
                + ">";
    }
}
