/*
 * Holds one item of the 22487 data as four String fields that Gson fills from JSON through the
 * @SerializedName keys. It is Parcelable, so Android components can pass it between each other.
 * writeToParcel writes the base DataItem state first and then the strings. The Parcel constructor
 * reads them back in that same order.
 */
package com.mimefen.dreamrichsecondlife.datablock;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.dataitem.DataItem;
import com.google.gson.annotations.SerializedName;

public class M22487Model extends DataItem {

    /**
     * Both createFromParcel variants ignore the class loader and hand the Parcel to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<M22487Model> CREATOR = new Parcelable.ClassLoaderCreator<M22487Model>() {

        @Override
        public M22487Model createFromParcel(Parcel source, ClassLoader loader) {
            return new M22487Model(source);
        }

        @Override
        public M22487Model createFromParcel(Parcel source) {
            return new M22487Model(source);
        }

        @Override
        public M22487Model[] newArray(int size) {
            return new M22487Model[size];
        }
    };

    @SerializedName("dreamrichsecondlife_22487_2")
    public String dreamrichsecondlife_22487_2;

    @SerializedName("dreamrichsecondlife_22487_1")
    public String dreamrichsecondlife_22487_1;

    @SerializedName("id")
    public String id;

    @SerializedName("dreamrichsecondlife_22487_4")
    public String dreamrichsecondlife_22487_4;

    /**
     * Must call super(in) first and then read in the order writeToParcel writes, which is _2, _1,
     * id, _4; a mismatch shifts values between fields without any error.
     */
    public M22487Model(Parcel in) {
        super(in);
        dreamrichsecondlife_22487_2 = in.readString();
        dreamrichsecondlife_22487_1 = in.readString();
        id = in.readString();
        dreamrichsecondlife_22487_4 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dreamrichsecondlife_22487_2);
        dest.writeString(dreamrichsecondlife_22487_1);
        dest.writeString(id);
        dest.writeString(dreamrichsecondlife_22487_4);
    }
}
