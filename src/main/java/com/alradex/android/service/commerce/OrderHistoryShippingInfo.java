/*
 * Holds the delivery address and contact details of a past order, filled by Gson from JSON keys
 * and passed between Android components as a Parcel. The Parcel constructor reads the seven
 * strings in the same order writeToParcel writes them, recipient first and statement last, and
 * that shared sequence is the whole parcel format. The display getters inherited from BaseModel
 * return null.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class OrderHistoryShippingInfo extends BaseModel {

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
     * The address is split over two keys: address holds recipientAddress_1 and addressDetail holds
     * recipientAddress_2.
     */
    @SerializedName("recipientName")
    private String  recipient;

    @SerializedName("zipCode")
    private String  zipCode;

    @SerializedName("recipientAddress_1")
    private String  address;

    @SerializedName("recipientAddress_2")
    private String  addressDetail;

    @SerializedName("recipientPhone")
    private String  primaryContact;

    @SerializedName("additionalRecipientPhone")
    private String  secondaryContact;

    /**
     * statement is filled from the requestMemo key, not from a key of its own name.
     */
    @SerializedName("requestMemo")
    private String  statement;

    /**
     * Must mirror writeToParcel line for line; all seven values are strings, so a misordered read
     * gives wrong values rather than an exception.
     */
    public OrderHistoryShippingInfo(Parcel in) {
        recipient = in.readString();
        zipCode = in.readString();
        address = in.readString();
        addressDetail = in.readString();
        primaryContact = in.readString();
        secondaryContact = in.readString();
        statement = in.readString();
    }

    public String getRecipient() {
        return recipient;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public String getPrimaryContact() {
        return primaryContact;
    }

    public String getSecondaryContact() {
        return secondaryContact;
    }

    public String getStatement() {
        return statement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Here write order matches declaration order, which keeps the constructor easy to check
     * against it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recipient);
        dest.writeString(zipCode);
        dest.writeString(address);
        dest.writeString(addressDetail);
        dest.writeString(primaryContact);
        dest.writeString(secondaryContact);
        dest.writeString(statement);
    }

    /**
     * The loader argument is unused; both creation paths go through the Parcel constructor.
     */
    public static final Parcelable.Creator<OrderHistoryShippingInfo> CREATOR = new Parcelable.ClassLoaderCreator<OrderHistoryShippingInfo>() {

        @Override
        public OrderHistoryShippingInfo createFromParcel(Parcel source) {
            return new OrderHistoryShippingInfo(source);
        }

        @Override
        public OrderHistoryShippingInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new OrderHistoryShippingInfo(source);
        }

        @Override
        public OrderHistoryShippingInfo[] newArray(int size) {
            return new OrderHistoryShippingInfo[size];
        }
    };

    @Override
    public String toString() {
        // Includes all seven fields, phone numbers and address among them, so logging this string
        // writes out the recipient's contact details.
        return getClass().getName() + " <mRecipient=" + getRecipient()
                + ", mZipCode=" + getZipCode()
                + ", mAddress=" + getAddress()
                + ", mAddressDetail=" + getAddressDetail()
                + ", mPrimaryContact=" + getPrimaryContact()
                + ", mSecondaryContact=" + getSecondaryContact()
                + ", mStatement=" + getStatement()
                + ">";
    }
}
