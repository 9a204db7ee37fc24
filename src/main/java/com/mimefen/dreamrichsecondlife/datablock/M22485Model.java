/*
 * Holds one item of the 22485 data as String fields that Gson fills from JSON through the
 * @SerializedName keys. It is Parcelable, so Android components can pass it between each other.
 * writeToParcel writes the base DataItem state first and then the five strings. The Parcel
 * constructor reads them back in that same order.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.dataitem.DataItem;
import com.google.gson.annotations.SerializedName;

public class M22485Model extends DataItem {

    /**
     * Both createFromParcel variants ignore the class loader and hand the Parcel to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<M22485Model> CREATOR = new Parcelable.ClassLoaderCreator<M22485Model>() {

        @Override
        public M22485Model createFromParcel(Parcel source, ClassLoader loader) {
            return new M22485Model(source);
        }

        @Override
        public M22485Model createFromParcel(Parcel source) {
            return new M22485Model(source);
        }

        @Override
        public M22485Model[] newArray(int size) {
            return new M22485Model[size];
        }
    };

    @SerializedName("dreamrichsecondlife_22485_2")
    public String dreamrichsecondlife_22485_2;

    @SerializedName("dreamrichsecondlife_22485_7")
    public String dreamrichsecondlife_22485_7;

    @SerializedName("dreamrichsecondlife_22485_4")
    public String dreamrichsecondlife_22485_4;

    @SerializedName("id")
    public String id;

    @SerializedName("dreamrichsecondlife_22485_1")
    public String dreamrichsecondlife_22485_1;

    /**
     * Must call super(in) first and then read in the order writeToParcel writes, which is _1, _4,
     * _2, _7, id; Parcel strings carry no names, so a swapped pair silently puts each value in the
     * other's field.
     */
    public M22485Model(Parcel in) {
        super(in);
        dreamrichsecondlife_22485_1 = in.readString();
        dreamrichsecondlife_22485_4 = in.readString();
        dreamrichsecondlife_22485_2 = in.readString();
        dreamrichsecondlife_22485_7 = in.readString();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dreamrichsecondlife_22485_1);
        dest.writeString(dreamrichsecondlife_22485_4);
        dest.writeString(dreamrichsecondlife_22485_2);
        dest.writeString(dreamrichsecondlife_22485_7);
        dest.writeString(id);
    }
}
