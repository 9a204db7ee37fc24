/*
 * Extends Product with the cart entry id and the quantity in the cart, which the server sends
 * under cartId and quantity, and passes through a Parcel after the Product part. Cart delete and
 * update calls use the cart id, while getId() from Product identifies the product itself.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CartProduct extends Product {

    @SerializedName("cartId")
    private long cartId;
    @SerializedName("quantity")
    private int quantity;

    /**
     * Product's fields must be read first because writeToParcel calls super before writing the
     * cart id and then the quantity.
     */
    public CartProduct(Parcel in) {
        super(in);

        this.cartId = in.readLong();
        this.quantity = in.readInt();
    }

    public long getCartId() {
        return this.cartId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    /**
     * The only mutable field. It is set from a server response after a quantity change, so any
     * view bound to this object must be rebound to show the new value.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(cartId);
        dest.writeInt(quantity);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mId=" + this.getId() +
                ", mProductName=" + this.getProductName() +
                ", mPrice=" + this.getPrice() +
                ", mStockQuantity=" + this.getStockQuantity() +
                ", mPurchaseLimit=" + this.getPurchaseLimit() +
                ", mDisplayStateCode=" + this.getDisplayStateCode() +
                ", mDisplayState=" + this.getDisplayState() +
                ", mCompanyCode=" + this.getCompanyCode() +
                ", mCompany=" + this.getCompany() +
                ", mCreatedAt=" + this.getCreatedAt() +
                ", mUpdatedAt=" + this.getUpdatedAt() +
                ", mCartId=" + this.getCartId() +
                ", mQuantity=" + this.getQuantity() +
                ">";
    }

    public static final Parcelable.Creator<CartProduct> CREATOR = new Parcelable.ClassLoaderCreator<CartProduct>() {
        @Override
        public CartProduct createFromParcel(Parcel in, ClassLoader loader) {
            return new CartProduct(in);
        }

        @Override
        public CartProduct createFromParcel(Parcel in) {
            return new CartProduct(in);
        }

        @Override
        public CartProduct[] newArray(int size) {
            return new CartProduct[size];
        }
    };
}
