/*
 * Request payload for adding products of one deal to the cart or buying them at once. Gson maps
 * its three fields to the deal_id, instant_purchase and product_info keys, and Parcelable lets the
 * object move between Android components. Both constructors and all fields are package-private, so
 * code outside the package fills it through the nested Builder. The Parcel constructor must read
 * fields in the same order that writeToParcel writes them.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AddToCartData implements Parcelable {

    @SerializedName("deal_id")
    long dealId;
    @SerializedName("instant_purchase")
    boolean instantPurchase;
    @SerializedName("product_info")
    List<AddToCartProductInfoData> productInfos;

    AddToCartData() {
    }

    AddToCartData(Parcel in) {
        this.dealId = in.readLong();
        // The boolean travels as an int. writeToParcel writes 1 for true and 0 for false, and any
        // value other than 1 reads back as false.
        this.instantPurchase = (in.readInt() == 1);
        this.productInfos = in.createTypedArrayList(AddToCartProductInfoData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dealId);
        dest.writeInt(instantPurchase ? 1 : 0);
        dest.writeTypedList(productInfos);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mDealId=" + this.dealId +
                ", mInstantPurchase=" + this.instantPurchase +
                ", mProductInfos=" + this.productInfos +
                ">";
    }

    public static final Parcelable.Creator<AddToCartData> CREATOR = new Parcelable.ClassLoaderCreator<AddToCartData>() {
        @Override
        public AddToCartData createFromParcel(Parcel in, ClassLoader loader) {
            return new AddToCartData(in);
        }

        @Override
        public AddToCartData createFromParcel(Parcel in) {
            return new AddToCartData(in);
        }

        @Override
        public AddToCartData[] newArray(int size) {
            return new AddToCartData[size];
        }
    };

    /**
     * 添加到购物车数据创建器
     */
    public static class Builder implements com.alradex.android.Builder<AddToCartData> {

        /**
         * 配置数据的标识
         */
        private final long dealId;
        /**
         * 是否立即购买
         */
        private boolean instantPurchase;
        /**
         * 添加到购物车的商品
         */
        private List<AddToCartProductInfoData> products = new ArrayList<>();

        /**
         * 创建配置数据创建器
         *
         * @param dealId 配置数据的标识
         */
        public Builder(long dealId) {
            this.dealId = dealId;
        }

        /**
         * 添加到购物车中的商品
         *
         * @param product 商品数据
         * @return 添加到购物车数据创建器
         */
        public Builder product(AddToCartProductInfoData product) {
            this.products.add(product);
            return this;
        }

        public Builder products(List<AddToCartProductInfoData> products) {
            // Appends every element of the given list in its order. Duplicates are kept, so the
            // same product can appear twice.
            this.products.addAll(products);
            return this;
        }

        public Builder instantPurchase(boolean instantPurchase) {
            this.instantPurchase = instantPurchase;
            return this;
        }

        @Override
        public AddToCartData build() {
            AddToCartData data = new AddToCartData();
            data.dealId = this.dealId;
            data.instantPurchase = this.instantPurchase;
            // The built object keeps the builder's own list, not a copy, so products added to this
            // builder after build() also show up in the built data.
            data.productInfos = this.products;
            return data;
        }
    }
}
