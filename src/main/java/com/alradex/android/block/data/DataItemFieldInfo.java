/*
 * Describes one field of a data record: its name, alias, type code, display and edit flags, sort
 * order and current value, with Gson SerializedName keys for JSON mapping. Instances come from the
 * constructor, the Builder or a Parcel. writeToParcel writes members in the same order the Parcel
 * constructor reads them. An id below 1 is replaced from a process-wide counter, either at
 * construction or on the first getId. As a BaseModel, all its text, icon and title-resource slots
 * return null, so DataBlockHelper.filter only finds it through named fields.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alradex.android.util.DataItemFieldUtils;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.atomic.AtomicInteger;

public class DataItemFieldInfo extends BaseModel implements Parcelable, Comparable<DataItemFieldInfo> {

    /**
     * Shared by all instances; it hands out 1, 2, 3 and so on to any instance whose id is below 1.
     */
    private static AtomicInteger idCounter = new AtomicInteger();

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("alias")
    private String alias;

    @SerializedName("type")
    private int fieldType;

    @SerializedName("display")
    private boolean display;

    @SerializedName("display_alias")
    private boolean displayAlias;

    @SerializedName("required")
    private boolean required;

    @SerializedName("editable")
    private boolean editable;

    @SerializedName("order")
    private int order;

    /**
     * Parcelled with writeValue and readValue, so the value must be a type Parcel can write.
     */
    @SerializedName("value")
    private Object value;

    public DataItemFieldInfo(int id, String name, int fieldType, String alias, boolean display, boolean displayAlias,
                             boolean required, boolean editable, int order, Object value) {

        this.id = id;
        this.name = name;
        this.fieldType = fieldType;
        this.alias = alias;
        this.display = display;
        this.displayAlias = displayAlias;
        this.required = required;
        this.editable = editable;
        this.order = order;
        this.value = value;

        // Replaces any id of 0 or below; for example, the Builder's default of -1 becomes the next
        // counter value.
        ensureId();
    }

    /**
     * Reads in exactly the order writeToParcel writes, with booleans carried as 1 or 0. ensureId
     * is not called here, so the parcelled id is kept until getId runs.
     */
    public DataItemFieldInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.fieldType = in.readInt();
        this.alias = in.readString();
        this.display = in.readInt() == 1;
        this.displayAlias = in.readInt() == 1;
        this.required = in.readInt() == 1;
        this.editable = in.readInt() == 1;
        this.order = in.readInt();
        this.value = in.readValue(Object.class.getClassLoader());
    }

    @Override
    public String getTitleResId() { return null; }

    @Override
    public String getText1() { return null; }

    @Override
    public String getText2() { return null; }

    @Override
    public String getText3() { return null; }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getIconResId() {
        return null;
    }

    /**
     * Also called from getId, so an instance whose id is still below 1, such as one read from a
     * Parcel with id 0, receives a counter id on first read.
     */
    private void ensureId() {
        if (this.id < 1) {
            this.id = idCounter.incrementAndGet();
        }
    }

    public final int getId() {
        ensureId();
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public int getFieldType() {
        return this.fieldType;
    }

    public String getFieldTypeAsString() {
        return DataItemFieldUtils.getFieldTypeAsString(this.fieldType);
    }

    public final boolean display() {
        return this.display;
    }

    public final boolean displayAlias() {
        return this.displayAlias;
    }

    public final boolean isRequired() {
        return this.required;
    }

    public final boolean isEditable() {
        return this.editable;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        // Clamps to at least 1, so 0 or -5 becomes 1. The constructor and Builder do not clamp, so
        // an order of 0 is possible through them.
        this.order = Math.max(1, order);
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.fieldType);
        dest.writeString(this.alias);
        dest.writeInt(this.display ? 1 : 0);
        dest.writeInt(this.displayAlias ? 1 : 0);
        dest.writeInt(this.required ? 1 : 0);
        dest.writeInt(this.editable ? 1 : 0);
        dest.writeInt(this.order);
        dest.writeValue(this.value);
    }

    /**
     * Both createFromParcel variants ignore the loader and build through the Parcel constructor.
     */
    public static final Parcelable.Creator<DataItemFieldInfo> CREATOR =
            new ClassLoaderCreator<DataItemFieldInfo>() {
                @Override
                public DataItemFieldInfo createFromParcel(Parcel source) {
                    return parseFromParcel(source);
                }

                @Override
                public DataItemFieldInfo createFromParcel(Parcel parcel, ClassLoader loader) {
                    return parseFromParcelWithLoader(parcel, loader);
                }

                @Override
                public DataItemFieldInfo[] newArray(int size) {
                    return newArrayOf(size);
                }

                public DataItemFieldInfo parseFromParcelWithLoader(Parcel parcel, ClassLoader loader) {
                    return new DataItemFieldInfo(parcel);
                }

                public DataItemFieldInfo parseFromParcel(Parcel parcel) {
                    return new DataItemFieldInfo(parcel);
                }

                public DataItemFieldInfo[] newArrayOf(int size) {
                    return new DataItemFieldInfo[size];
                }
            };

    @Override
    public int compareTo(@NonNull DataItemFieldInfo another) {
        // Sorts by descending order, so orders 3 and 1 sort as 3 then 1. With orders near the int
        // limits, the subtraction wraps around and the result can have the wrong sign.
        return another.order - this.order;
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mId=" + getId() + ", mName=" + getName() + ", mAlias=" + getAlias()
                + ", mFieldType=" + getFieldType() + ", mFieldTypeAsString=" + getFieldTypeAsString()
                + ", mDisplay=" + display() + ", mDisplayAlias=" + displayAlias()
                + ", mIsRequired=" + isRequired() + ", mIsEditable=" + isEditable() + ", mOrder=" + getOrder()
                + ", mValue=" + getValue() + ">";
    }

    /**
     * Only fieldType is required up front. id defaults to -1, so build assigns a counter id unless
     * id is given a value of 1 or more. The other fields default to null, false or 0.
     */
    public static final class Builder implements com.alradex.android.Builder<DataItemFieldInfo> {

        private String name;
        private int id = -1;
        private String alias;
        private final int fieldType;
        private boolean display;
        private boolean displayAlias;
        private boolean required;
        private boolean editable;
        private int order;
        private Object value;

        public Builder(int fieldType) {
            this.fieldType = fieldType;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder display(boolean display) {
            this.display = display;
            return this;
        }

        public Builder displayAlias(boolean displayAlias) {
            this.displayAlias = displayAlias;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }

        @Override
        public DataItemFieldInfo build() {
            // Each build creates a new instance, so two builds without an explicit id receive two
            // different counter ids.
            return new DataItemFieldInfo(id, name, fieldType, alias, display, displayAlias, required,
                    editable, order, value);
        }
    }
}
