/*
 * Holds one item of the 22486 data as String fields that Gson fills from JSON through the
 * @SerializedName keys. It is Parcelable, so Android components can pass it between each other.
 * writeToParcel writes the base DataItem state first and then the five strings. The Parcel
 * constructor reads them back in that same order.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.dataitem.DataItem;
import com.google.gson.annotations.SerializedName;

public class M22486Model extends DataItem {

    /**
     * Both createFromParcel variants ignore the class loader and hand the Parcel to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<M22486Model> CREATOR = new Parcelable.ClassLoaderCreator<M22486Model>() {

        @Override
        public M22486Model createFromParcel(Parcel source, ClassLoader loader) {
            return new M22486Model(source);
        }

        @Override
        public M22486Model createFromParcel(Parcel source) {
            return new M22486Model(source);
        }

        @Override
        public M22486Model[] newArray(int size) {
            return new M22486Model[size];
        }
    };

    @SerializedName("dreamrichsecondlife_22486_4")
    public String dreamrichsecondlife_22486_4;

    @SerializedName("dreamrichsecondlife_22486_2")
    public String dreamrichsecondlife_22486_2;

    @SerializedName("dreamrichsecondlife_22486_1")
    public String dreamrichsecondlife_22486_1;

    @SerializedName("dreamrichsecondlife_22486_7")
    public String dreamrichsecondlife_22486_7;

    @SerializedName("id")
    public String id;

    /**
     * Must call super(in) first and then read in the order writeToParcel writes, which is _4, _2,
     * _1, _7, id; Parcel strings carry no names, so a swapped pair silently puts each value in the
     * other's field.
     */
    public M22486Model(Parcel in) {
        super(in);
        dreamrichsecondlife_22486_4 = in.readString();
        dreamrichsecondlife_22486_2 = in.readString();
        dreamrichsecondlife_22486_1 = in.readString();
        dreamrichsecondlife_22486_7 = in.readString();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dreamrichsecondlife_22486_4);
        dest.writeString(dreamrichsecondlife_22486_2);
        dest.writeString(dreamrichsecondlife_22486_1);
        dest.writeString(dreamrichsecondlife_22486_7);
        dest.writeString(id);
    }
}
