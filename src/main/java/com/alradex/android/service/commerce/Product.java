/*
 * Describes one product offered for sale (id, name, sales price, stock, purchase limit, display
 * state, company, timestamps), filled by Gson from JSON and carried as a Parcel. The Parcel
 * constructor and writeToParcel share one field order, and OrderProduct extends it by appending
 * its own fields. Any change here therefore shifts the subclass format as well. SelectedOption
 * holds a Product and parcels it as a nested Parcelable.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class Product extends BaseModel {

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
     * id is a long, although the simple constructor below takes an int.
     */
    @SerializedName("productId")
    private long id;

    @SerializedName("productName")
    private String productName;

    @SerializedName("salesPrice")
    private float price;

    /**
     * Stock and purchase limit are ints that stay 0 when the key is missing; nothing in this class
     * checks a quantity against them.
     */
    @SerializedName("stockQuantity")
    private int stockQuantity;

    @SerializedName("purchaseLimit")
    private int purchaseLimit;

    @SerializedName("displayStateCode")
    private String displayStateCode;

    @SerializedName("displayState")
    private String displayState;

    @SerializedName("companyCode")
    private String companyCode;

    @SerializedName("company")
    private String company;

    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    /**
     * Builds a product known only by id: the int widens to long and every other field keeps its
     * default, so new Product(7) has id 7, price 0.0 and a null name.
     */
    public Product(int id) {
        this.id = id;
    }

    /**
     * Reads a long, a string, a float, two ints and six strings; OrderProduct's constructor calls
     * this first and continues from where it ends.
     */
    public Product(Parcel in) {
        id = in.readLong();
        productName = in.readString();
        price = in.readFloat();
        stockQuantity = in.readInt();
        purchaseLimit = in.readInt();
        displayStateCode = in.readString();
        displayState = in.readString();
        companyCode = in.readString();
        company = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    /**
     * Final, so every subclass reports the same id.
     */
    public final long getId() {
        return id;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * OrderProduct overrides this to return its order price, so a call through a Product reference
     * does not always return salesPrice.
     */
    public float getPrice() {
        return price;
    }

    public int getStockQuantity() {
        return stockQuantity;
    }

    public int getPurchaseLimit() {
        return purchaseLimit;
    }

    public String getDisplayStateCode() {
        return displayStateCode;
    }

    public String getDisplayState() {
        return displayState;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getCompany() {
        return company;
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
     * Subclasses call this first and then append, so it must write exactly what the Parcel
     * constructor reads and nothing more.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(productName);
        dest.writeFloat(price);
        dest.writeInt(stockQuantity);
        dest.writeInt(purchaseLimit);
        dest.writeString(displayStateCode);
        dest.writeString(displayState);
        dest.writeString(companyCode);
        dest.writeString(company);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    /**
     * Used when a plain Product is unparcelled; OrderProduct hides it with a creator of its own.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.ClassLoaderCreator<Product>() {

        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product createFromParcel(Parcel source, ClassLoader loader) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field through its getter, with the runtime class name first.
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
                + ">";
    }
}
