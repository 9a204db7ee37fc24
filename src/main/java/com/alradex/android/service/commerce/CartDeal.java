/*
 * Extends Deal with what a cart row needs: display strings for title, subtitle, price, discount
 * and image, three numeric amounts (product price, shipping and total), the CartProduct entries in
 * the deal, and a local included flag. The amounts have setters, which CartDealListElementView
 * uses to copy fresh values from a server response after a delete or quantity change.
 * removeCartProduct drops a product from the array. Parceling writes the Deal part first and then
 * these fields in a fixed order, which the Parcel constructor reads back in the same order.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class CartDeal extends Deal {

    @SerializedName("dealTitle")
    private String displayTitle;
    @SerializedName("dealSubTitle")
    private String displaySubTitle;
    @SerializedName("dealPrice")
    private String displayPrice;
    @SerializedName("discountRate")
    private String displayDiscountRate;
    @SerializedName("dealImage")
    private String displayImage;
    /**
     * The amounts are floats, so they are binary approximations. The views format them through
     * CurrencyUtils.
     */
    @SerializedName("dealProductPrice")
    private float productPrice;
    @SerializedName("dealDeliveryFee")
    private float shippingCost;
    @SerializedName("dealTotalPrice")
    private float totalPrice;
    @SerializedName("cartProducts")
    private CartProduct[] cartProducts;
    /**
     * Unlike the other fields, this one has no SerializedName. It holds the row's selection state,
     * is set through setIncluded, and is kept across parceling as an int.
     */
    private boolean included;

    /**
     * Deal's parcel constructor must run first because writeToParcel writes the Deal fields before
     * this class's fields. The reads below then follow the write order one for one.
     */
    public CartDeal(Parcel in) {
        super(in);
        this.displayTitle = in.readString();
        this.displaySubTitle = in.readString();
        this.displayPrice = in.readString();
        this.displayDiscountRate = in.readString();
        this.displayImage = in.readString();
        this.productPrice = in.readFloat();
        this.shippingCost = in.readFloat();
        this.totalPrice = in.readFloat();
        this.cartProducts = in.createTypedArray(CartProduct.CREATOR);
        // 1 means included. Any other int reads as false, matching the 1 or 0 written in
        // writeToParcel.
        this.included = (in.readInt() == 1);
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public String getDisplaySubTitle() {
        return this.displaySubTitle;
    }

    public String getDisplayPrice() {
        return this.displayPrice;
    }

    public String getDisplayDiscountRate() {
        return this.displayDiscountRate;
    }

    public String getDisplayImage() {
        return this.displayImage;
    }

    public float getProductPrice() {
        return this.productPrice;
    }

    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    public float getShippingCost() {
        return this.shippingCost;
    }

    public void setShippingCost(float shippingCost) {
        this.shippingCost = shippingCost;
    }

    public float getTotalPrice() {
        return this.totalPrice;
    }

    public void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;
    }

    public CartProduct[] getCartProducts() {
        return this.cartProducts;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    /**
     * Removes only the first element equal to the argument and stores a new array. A product that
     * is not present leaves a copy with the same contents. The amounts are not recalculated here.
     */
    public void removeCartProduct(CartProduct cartProduct) {
        this.cartProducts = ArrayUtils.removeElement(this.cartProducts, cartProduct);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.displayTitle);
        dest.writeString(this.displaySubTitle);
        dest.writeString(this.displayPrice);
        dest.writeString(this.displayDiscountRate);
        dest.writeString(this.displayImage);
        dest.writeFloat(this.productPrice);
        dest.writeFloat(this.shippingCost);
        dest.writeFloat(this.totalPrice);
        // Passes the same flags so that each CartProduct writes its Product part and then its cart
        // id and quantity.
        dest.writeTypedArray(cartProducts, flags);
        dest.writeInt(included ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mId=" + this.getId() +
                ", mDataBlockId=" + this.getDataBlockId() +
                ", mDataId=" + this.getDataId() +
                ", mDealStateCode=" + this.getDealStateCode() +
                ", mDealState=" + this.getDealState() +
                ", mStartDate=" + this.getStartDate() +
                ", mEndDate=" + this.getEndDate() +
                ", mDealType=" + this.getDealType() +
                ", mProducts=" + Arrays.toString(this.getProducts()) +
                ", mCreatedAt=" + this.getCreatedAt() +
                ", mUpdatedAt=" + this.getUpdatedAt() +
                ", mDisplayTitle=" + this.getDisplayTitle() +
                ", mDisplaySubTitle=" + this.getDisplaySubTitle() +
                ", mDisplayPrice=" + this.getDisplayPrice() +
                ", mDisplayDiscountRate=" + this.getDisplayDiscountRate() +
                ", mDisplayImage=" + this.getDisplayImage() +
                ", mProductPrice=" + this.getProductPrice() +
                ", mShippingCost=" + this.getShippingCost() +
                ", mTotalPrice=" + this.getTotalPrice() +
                ", mCartProducts=" + Arrays.toString(this.getCartProducts()) +
                ", mIsIncluded=" + this.included +
                ">";
    }

    public static final Parcelable.Creator<CartDeal> CREATOR = new Parcelable.ClassLoaderCreator<CartDeal>() {
        @Override
        public CartDeal createFromParcel(Parcel in, ClassLoader loader) {
            return new CartDeal(in);
        }

        @Override
        public CartDeal createFromParcel(Parcel in) {
            return new CartDeal(in);
        }

        @Override
        public CartDeal[] newArray(int size) {
            return new CartDeal[size];
        }
    };
}
