/*
 * Models a deal that Gson fills from camelCase JSON keys, some of which differ from the field
 * names, and carries it between components as a Parcelable. The Parcel constructor reads the
 * fields in the same order writeToParcel writes them, with products as a typed array of Product.
 * OrderDeal extends this class and appends its own fields after these. So this sequence is the
 * prefix of every OrderDeal parcel, and changing it changes both formats.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Not final, and the Parcel constructor is public, so OrderDeal can call super(in) and extend the
 * format.
 */
@SuppressWarnings("unused")
public class Deal implements Parcelable {

    @SerializedName("dealId")
    private long id;

    @SerializedName("datablockId")
    private long dataBlockId;

    @SerializedName("dataId")
    private long dataId;

    /**
     * The JSON key "dealStatusCode" maps to dealStateCode and "dealStatus" maps to dealState. Both
     * are kept as strings.
     */
    @SerializedName("dealStatusCode")
    private String dealStateCode;

    @SerializedName("dealStatus")
    private String dealState;

    /**
     * The sell start and end dates and the created and updated stamps are raw strings. Nothing
     * here parses them.
     */
    @SerializedName("sellStartDate")
    private String startDate;

    @SerializedName("sellEndDate")
    private String endDate;

    @SerializedName("dealType")
    private String dealType;

    @SerializedName("products")
    private Product[] products;

    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    /**
     * The read order must match writeToParcel exactly, because OrderDeal continues reading right
     * after the last field read here.
     */
    public Deal(Parcel in) {
        id = in.readLong();
        dataBlockId = in.readLong();
        dataId = in.readLong();
        dealStateCode = in.readString();
        dealState = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        dealType = in.readString();
        // Yields null when a null products array was written.
        products = in.createTypedArray(Product.CREATOR);
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    public long getId() {
        return id;
    }

    public long getDataBlockId() {
        return dataBlockId;
    }

    public long getDataId() {
        return dataId;
    }

    public String getDealStateCode() {
        return dealStateCode;
    }

    public String getDealState() {
        return dealState;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDealType() {
        return dealType;
    }

    public Product[] getProducts() {
        return products;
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
     * Any field added here must be read at the same position in the constructor. OrderDeal writes
     * its own fields after this method returns.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(dataBlockId);
        dest.writeLong(dataId);
        dest.writeString(dealStateCode);
        dest.writeString(dealState);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(dealType);
        dest.writeTypedArray(products, flags);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    /**
     * Arrays.toString prints each product, and prints "null" when the array is null.
     */
    @Override
    public String toString() {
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
                ">";
    }

    /**
     * Both overloads ignore the ClassLoader and always build a plain Deal. OrderDeal supplies its
     * own CREATOR for its longer format.
     */
    public static final Parcelable.Creator<Deal> CREATOR
            = new Parcelable.ClassLoaderCreator<Deal>() {

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }

        @Override
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        @Override
        public Deal createFromParcel(Parcel in, ClassLoader loader) {
            return new Deal(in);
        }
    };

}
