/*
 * Holds the payment details of one past order as strings that Gson fills from JSON through the
 * SerializedName keys, and carries them between Android components as a Parcel. The Parcel
 * constructor reads the fourteen fields in exactly the order writeToParcel writes them. That order
 * differs from declaration order, so the two lists must be changed together. The six display
 * getters inherited from BaseModel return null here, and callers use the typed getters instead.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class OrderHistoryPaymentInfo extends BaseModel {

    /**
     * Each of these six BaseModel overrides returns null, so any code reading this object through
     * BaseModel's display getters gets null rather than text or an icon.
     */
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
     * Every value arrives as a string, amount included, so no number parsing or rounding happens
     * here; a key missing from the JSON leaves its field null.
     */
    @SerializedName("amount")
    private String amount;

    @SerializedName("currency")
    private String currency;

    /**
     * Field names differ from the JSON keys; Gson matches on the SerializedName value, so renaming
     * the Java field is harmless but changing the annotation is not.
     */
    @SerializedName("payMethod")
    private String method;

    @SerializedName("payMethodCode")
    private String methodCode;

    @SerializedName("pgProvider")
    private String provider;

    @SerializedName("cardName")
    private String cardName;

    @SerializedName("cardQuota")
    private String cardQuota;

    /**
     * The vbank fields are stored the same way as the card fields; nothing in this class chooses
     * between them by payment method.
     */
    @SerializedName("vbankName")
    private String bankName;

    @SerializedName("vbankNum")
    private String bankAccount;

    @SerializedName("vbankHolder")
    private String bankDepositor;

    @SerializedName("vbankDate")
    private String bankDate;

    @SerializedName("created")
    private String  createdAt;

    @SerializedName("status")
    private String  status;

    @SerializedName("receiptUrl")
    private String  receiptUrl;

    /**
     * Reads in writeToParcel's order, methodCode first and createdAt last. Every entry is a
     * string, so swapping two lines here without the matching swap there raises no error and just
     * puts one field's value into another.
     */
    public OrderHistoryPaymentInfo(Parcel in) {
        methodCode = in.readString();
        method = in.readString();
        provider = in.readString();
        cardName = in.readString();
        cardQuota = in.readString();
        bankName = in.readString();
        bankAccount = in.readString();
        bankDepositor = in.readString();
        bankDate = in.readString();
        amount = in.readString();
        currency = in.readString();
        status = in.readString();
        receiptUrl = in.readString();
        createdAt = in.readString();
    }

    public String getMethodCode() {
        return methodCode;
    }

    public String getMethod() {
        return method;
    }

    public String getProvider() {
        return provider;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardQuota() {
        return cardQuota;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getBankDepositor() {
        return bankDepositor;
    }

    public String getBankDate() {
        return bankDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null field is written as a null string and read back as null, so unfilled fields survive
     * the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(methodCode);
        dest.writeString(method);
        dest.writeString(provider);
        dest.writeString(cardName);
        dest.writeString(cardQuota);
        dest.writeString(bankName);
        dest.writeString(bankAccount);
        dest.writeString(bankDepositor);
        dest.writeString(bankDate);
        dest.writeString(amount);
        dest.writeString(currency);
        dest.writeString(status);
        dest.writeString(receiptUrl);
        dest.writeString(createdAt);
    }

    /**
     * Android looks up this public static field by the name CREATOR when unparcelling; both
     * createFromParcel overloads ignore the class loader and call the Parcel constructor.
     */
    public static final Parcelable.Creator<OrderHistoryPaymentInfo> CREATOR = new Parcelable.ClassLoaderCreator<OrderHistoryPaymentInfo>() {

        @Override
        public OrderHistoryPaymentInfo createFromParcel(Parcel source) {
            return new OrderHistoryPaymentInfo(source);
        }

        @Override
        public OrderHistoryPaymentInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new OrderHistoryPaymentInfo(source);
        }

        @Override
        public OrderHistoryPaymentInfo[] newArray(int size) {
            return new OrderHistoryPaymentInfo[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field through its getter except methodCode, using m-prefixed labels.
        return getClass().getName() + " <mMethod=" + getMethod()
                + ", mProvider=" + getProvider()
                + ", mCardName=" + getCardName()
                + ", mCardQuota=" + getCardQuota()
                + ", mVirtualBankName=" + getBankName()
                + ", mVirtualBankAccount=" + getBankAccount()
                + ", mVirtualBankDepositor=" + getBankDepositor()
                + ", mVirtualBankDate=" + getBankDate()
                + ", mAmount=" + getAmount()
                + ", mCurrency=" + getCurrency()
                + ", mStatus=" + getStatus()
                + ", mReceiptUrl=" + getReceiptUrl()
                + ", mCreatedAt=" + getCreatedAt()
                + ">";
    }
}
