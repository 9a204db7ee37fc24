/*
 * Holds one product id and quantity pair for an add-to-cart request. Gson uses the product_id and
 * quantity keys, and a Parcel carries the pair as a long followed by an int. It extends BaseModel,
 * whose text and icon accessors all return null here, and getId() returns the product id. The
 * nested Builder only passes its two constructor values to the public constructor.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class AddToCartProductInfoData extends BaseModel {

    @SerializedName("product_id")
    private long productId;
    @SerializedName("quantity")
    private int quantity;

    public AddToCartProductInfoData(long id, int quantity) {
        this.productId = id;
        this.quantity = quantity;
    }

    /**
     * Reads in the same order that writeToParcel writes: the product id long first, then the
     * quantity int. Changing one side alone shifts every later value.
     */
    public AddToCartProductInfoData(Parcel in) {
        this.productId = in.readLong();
        this.quantity = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(productId);
        dest.writeInt(quantity);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mId=" + this.getId() +
                ", mQuantity=" + this.getQuantity() +
                ">";
    }

    public static final Parcelable.Creator<AddToCartProductInfoData> CREATOR = new Parcelable.ClassLoaderCreator<AddToCartProductInfoData>() {
        @Override
        public AddToCartProductInfoData createFromParcel(Parcel in, ClassLoader loader) {
            return new AddToCartProductInfoData(in);
        }

        @Override
        public AddToCartProductInfoData createFromParcel(Parcel in) {
            return new AddToCartProductInfoData(in);
        }

        @Override
        public AddToCartProductInfoData[] newArray(int size) {
            return new AddToCartProductInfoData[size];
        }
    };

    public final long getId() {
        return this.productId;
    }

    public final int getQuantity() {
        return this.quantity;
    }

    /**
     * Every display accessor from BaseModel returns null for this type, so callers that read text
     * or icons from it get nothing to show.
     */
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

    /**
     * 添加到购物车中的商品数据创建器
     */
    public static class Builder implements com.alradex.android.Builder<AddToCartProductInfoData> {

        private final long productId;
        private final int quantity;

        public Builder(long productId, int quantity) {
            this.productId = productId;
            this.quantity = quantity;
        }

        @Override
        public AddToCartProductInfoData build() {
            // Each call makes a new instance, so one builder can produce several equal items.
            return new AddToCartProductInfoData(this.productId, this.quantity);
        }
    }
}
