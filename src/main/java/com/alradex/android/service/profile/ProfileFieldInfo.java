/*
 * A parcelable description of one profile field: its id, type, alias, whether it is shown and
 * editable, and its value, with Gson names mapping the JSON keys. An id of zero or less falls back
 * to the field type, both in the constructor and in the builder. getField and getAlias both return
 * the alias.
 */
package com.alradex.android.service.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class ProfileFieldInfo extends BaseModel {

  @SerializedName("id")
  private int id;

  @SerializedName("type")
  private int fieldType;

  @SerializedName("alias")
  private String alias;

  @SerializedName("display")
  private boolean visible;

  @SerializedName("editable")
  private boolean editable;

  @SerializedName("value")
  private String value;

  public ProfileFieldInfo(int id, int fieldType, String alias, boolean visible, boolean editable, String value) {
    // For example, id 0 with field type 0x0101 gives id 0x0101.
    this.id = id <= 0 ? fieldType : id;
    this.fieldType = fieldType;
    this.alias = alias;
    this.visible = visible;
    this.editable = editable;
    this.value = value;
  }

  /**
   * Reads in the exact order writeToParcel writes: id, type, alias, visible, editable, value.
   * Booleans travel as 1 or 0, and any other int reads as false.
   */
  public ProfileFieldInfo(Parcel source) {
    id = source.readInt();
    fieldType = source.readInt();
    alias = source.readString();
    visible = source.readInt() == 1 ? true : false;
    editable = source.readInt() == 1 ? true : false;
    value = source.readString();
  }

  public final int getId() {
    return id;
  }

  public String getAlias() {
    return alias;
  }

  public String getField() {
    return alias;
  }

  public int getFieldType() {
    return fieldType;
  }

  public final boolean display() {
    return visible;
  }

  public final boolean isEditable() {
    return editable;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String getText1() {
    return null;
  }

  @Override
  public String getTitleResId() {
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

  @Override
  public String getIconUrl() {
    return null;
  }

  @Override
  public String getIconResId() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Any change to this order must be mirrored in the Parcel constructor, or fields will be read
    // into the wrong places.
    dest.writeInt(id);
    dest.writeInt(fieldType);
    dest.writeString(alias);
    dest.writeInt(visible ? 1 : 0);
    dest.writeInt(editable ? 1 : 0);
    dest.writeString(value);
  }

  public static final Parcelable.Creator<ProfileFieldInfo> CREATOR = new Parcelable.ClassLoaderCreator<ProfileFieldInfo>() {
    @Override
    public ProfileFieldInfo createFromParcel(Parcel source) {
      return new ProfileFieldInfo(source);
    }

    @Override
    public ProfileFieldInfo createFromParcel(Parcel source, ClassLoader loader) {
      return new ProfileFieldInfo(source);
    }

    @Override
    public ProfileFieldInfo[] newArray(int size) {
      return new ProfileFieldInfo[size];
    }
  };

  @Override
  public String toString() {
    // Alias is printed twice, once directly and once as the field, since getField returns the
    // alias.
    return getClass().getName() + " <mId=" + getId()
        + ", mAlias=" + getAlias()
        + ", mField=" + getField()
        + ", mFieldType=" + getFieldType()
        + ", mDisplay=" + display()
        + ", mIsEditable=" + isEditable()
        + ", mValue=" + getValue() + ">";
  }

  public final static class Builder implements com.alradex.android.Builder<ProfileFieldInfo> {

    /**
     * -1 marks the id as unset so that build substitutes the field type.
     */
    private int idValue = -1;
    private final int fieldTypeValue;
    private String aliasValue;
    private boolean visibleValue;
    private boolean editableValue;
    private String valueText;

    /**
     * The field type is fixed at construction; the other settings default to null strings and
     * false flags.
     */
    public Builder(int fieldType) {
      this.fieldTypeValue = fieldType;
    }

    public Builder id(int id) {
      this.idValue = id;
      return this;
    }

    public Builder alias(String alias) {
      this.aliasValue = alias;
      return this;
    }

    public Builder display(boolean display) {
      this.visibleValue = display;
      return this;
    }

    public Builder editable(boolean editable) {
      this.editableValue = editable;
      return this;
    }

    private int order;

    public Builder order(int order) {
      this.order = order;
      return this;
    }

    public Builder value(String value) {
      this.valueText = value;
      return this;
    }

    @Override
    public ProfileFieldInfo build() {
      // This stores the substitute in the builder itself, so a reused builder keeps the field type
      // as its id. For example, new Builder(5).build() yields id 5.
      if (idValue < 1) {
        idValue = fieldTypeValue;
      }
      return new ProfileFieldInfo(idValue, fieldTypeValue, aliasValue, visibleValue, editableValue, valueText);
    }
  }
}
