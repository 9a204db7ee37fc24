/*
 * Represents one page of the cart as returned by the server: a total count, the page start index,
 * the page size, and the array of CartDeal entries under the items key. The object can pass
 * through a Parcel. removeCartDeal lets a caller drop a deal from the array locally.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class CartData implements Parcelable {

    @SerializedName("totalItems")
    private int totalCount;
    @SerializedName("startIndex")
    private int startIndex;
    @SerializedName("itemsPerPage")
    private int itemsPerPage;
    @SerializedName("items")
    private CartDeal[] cartDeals;

    public CartData(Parcel in) {
        this.totalCount = in.readInt();
        this.startIndex = in.readInt();
        this.itemsPerPage = in.readInt();
        // createTypedArray pairs with writeTypedArray in writeToParcel and uses CartDeal.CREATOR
        // for each element.
        this.cartDeals = in.createTypedArray(CartDeal.CREATOR);
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getItemsPerPage() {
        return this.itemsPerPage;
    }

    public CartDeal[] getCartDeals() {
        return this.cartDeals;
    }

    /**
     * ArrayUtils.removeElement returns a new array without the first element equal to the
     * argument, or a copy when none matches. Arrays already returned by getCartDeals keep their
     * old contents, and the three counts stay as received.
     */
    public void removeCartDeal(CartDeal cartDeal) {
        this.cartDeals = ArrayUtils.removeElement(this.cartDeals, cartDeal);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalCount);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.itemsPerPage);
        dest.writeTypedArray(cartDeals, flags);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mTotalCount=" + this.getTotalCount() +
                ", mStartIndex=" + this.getStartIndex() +
                ", mItemsPerPage=" + this.getItemsPerPage() +
                ", mCartDeals=" + Arrays.toString(this.getCartDeals()) +
                ">";
    }

    public static final Parcelable.Creator<CartData> CREATOR = new Parcelable.ClassLoaderCreator<CartData>() {
        @Override
        public CartData createFromParcel(Parcel in, ClassLoader loader) {
            return new CartData(in);
        }

        @Override
        public CartData createFromParcel(Parcel in) {
            return new CartData(in);
        }

        @Override
        public CartData[] newArray(int size) {
            return new CartData[size];
        }
    };
}
