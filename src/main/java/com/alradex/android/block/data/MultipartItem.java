package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * {@link MultipartItem} is a {@link Parcelable} named value of a multipart request.
 */
public class MultipartItem implements Parcelable {

    /**
     * The serialized names are the keys Gson reads and writes.
     */
    @SerializedName("name")
    private String mName;

    @SerializedName("type")
    private int mFieldType;

    @SerializedName("value")
    private Object mValue;

    /**
     * {@link Builder} for {@link MultipartItem}.
     */
    public final static class Builder implements com.alradex.android.Builder<MultipartItem> {

        private final String name;
        private final Object value;
        /**
         * Defaults to 0 when fieldType() is not called, whereas the two-argument constructor uses
         * -1.
         */
        private int fieldType;

        /**
         * Constructs a {@link Builder} with {@code name} and {@code value}
         *
         * @param name  a {@link String} name of the item.
         * @param value An {@link Object} value of the item.
         */
        public Builder(String name, Object value) {

            this.name = name;
            this.value = value;
        }

        /**
         * Sets a field type
         *
         * @param fieldType a {@link Integer} value.
         * @return a {@link Builder} object.
         */
        public Builder fieldType(int fieldType) {

            this.fieldType = fieldType;
            return this;
        }

        /**
         * Build a {@link MultipartItem} object.
         *
         * @return a {@link MultipartItem} object.
         */
        @Override
        public MultipartItem build() {

            return new MultipartItem(name, fieldType, value);
        }
    }

    public MultipartItem(String key, Object value) {

        // -1 marks an item built without a field type.
        this(key, -1, value);
    }

    public MultipartItem(String key, int fieldType, Object value) {

        super();

        mName = key;
        mFieldType = fieldType;
        mValue = value;
    }

    /**
     * {@link Parcelable.Creator} to create a {@link MultipartItem} object.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<MultipartItem> CREATOR = new Parcelable.ClassLoaderCreator<MultipartItem>() {

        @Override
        public MultipartItem createFromParcel(Parcel in, ClassLoader loader) {

            return new MultipartItem(in, loader != null ? loader : MultipartItem.class.getClassLoader());
        }

        @Override
        public MultipartItem createFromParcel(Parcel in) {

            return new MultipartItem(in);
        }

        @Override
        public MultipartItem[] newArray(int size) {

            return new MultipartItem[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public MultipartItem(Parcel in) {

        this(in, MultipartItem.class.getClassLoader());
    }

    private MultipartItem(Parcel in, ClassLoader loader) {

        super();

        mName = in.readString();
        mFieldType = in.readInt();
        // The value is restored with the given class loader, from what writeToParcel wrote with
        // writeValue.
        mValue = in.readValue(loader);
    }

    public String getName() {

        return mName;
    }

    public int getFieldType() {

        return mFieldType;
    }

    public Object getValue() {

        return mValue;
    }

    /**
     * Changes the current value of the current {@link MultipartItem}.
     *
     * @param value a new value which is going to be replaced with the one previously used.
     */
    public void setValue(Object value) {

        // Items are mutable, so a shared instance changes for every holder.
        mValue = value;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order (name, type, value) must match the Parcel constructor. The value must be
        // a type Parcel.writeValue supports, or writing throws a RuntimeException.
        dest.writeString(mName);
        dest.writeInt(mFieldType);
        dest.writeValue(mValue);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getName());
        builder.append(" <mName=");
        builder.append(getName());
        builder.append(", mFieldType=");
        builder.append(getFieldType());
        builder.append(", mValue=");
        builder.append(getValue());
        builder.append(">");

        return builder.toString();
    }
}
