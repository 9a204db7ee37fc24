/*
 * A user profile model backed by a Bundle of loosely typed fields, filled from JSON, with typed
 * getters for known keys and any other keys exposed as extras. putJsonFields stores Integer and
 * Boolean values natively and every other non-null value as its String form. The typed getters
 * cast what they find, so their expected type must match how the value was stored. The Bundle is
 * the only state, and it is what gets written to and read from a Parcel.
 */
package com.alradex.android.service.profile;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.util.ProfileUtils;
import com.google.gson.internal.Primitives;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends BaseModel {

  public void setFields(JSONObject fields) {
    putJsonFields(fields);
  }

  /**
   * Wraps primitive classes to their boxed form before casting. A missing key gives null, and a
   * stored value of another type throws ClassCastException.
   */
  private static <T> T getTypedField(Bundle bundle, String name, Class<T> clazz) {
    return bundle != null ? Primitives.wrap(clazz).cast(bundle.get(name)) : null;
  }

  @Override
  public Object get(String name) {
    // Raw lookup by key with no type check; returns null if the bundle is absent.
    return fields != null ? fields.get(name) : null;
  }

  /**
   * Missing numeric fields read as -1 rather than 0.
   */
  private static int toIntOrDefault(Integer source) {
    return source != null ? source : -1;
  }

  private static boolean toBooleanOrFalse(Boolean source) {
    return source != null ? source : false;
  }

  /**
   * transient keeps it out of Java and Gson serialization; parcelling writes it explicitly
   * instead.
   */
  private transient Bundle fields;

  public void increaseFollowerCount() {
    // A missing count reads as -1, so increasing it stores 0, not 1.
    fields.putInt("follower_count", getFollowerCount() + 1);
  }

  public void decreaseFollowerCount() {
    // Floors at 0; a missing count gives max(0, -2), which is 0.
    fields.putInt("follower_count", Math.max(0, getFollowerCount() - 1));
  }

  public Profile() {
    fields = new Bundle();
  }

  public Profile(Parcel in) {
    // Reads the single Bundle that writeToParcel writes, using the Bundle class's own loader.
    fields = in.readBundle(Bundle.class.getClassLoader());
  }

  public int getId() {
    return toIntOrDefault(getTypedField(fields, "id", Integer.class));
  }

  public int getFollowerCount() {
    return toIntOrDefault(getTypedField(fields, "follower_count", Integer.class));
  }

  public int getFollowingCount() {
    return toIntOrDefault(getTypedField(fields, "following_count", Integer.class));
  }

  public int getPostCount() {
    return toIntOrDefault(getTypedField(fields, "post_count", Integer.class));
  }

  public int getLikeCount() {
    return toIntOrDefault(getTypedField(fields, "like_count", Integer.class));
  }

  public int getBookmarkCount() {
    return toIntOrDefault(getTypedField(fields, "bookmark_count", Integer.class));
  }

  public int getCommentCount() {
    return toIntOrDefault(getTypedField(fields, "comment_count", Integer.class));
  }

  public boolean isFollowing() {
    return toBooleanOrFalse(getTypedField(fields, "following", Boolean.class));
  }

  public boolean isFriend() {
    return toBooleanOrFalse(getTypedField(fields, "friend", Boolean.class));
  }

  public String getName() {
    return getTypedField(fields, "name", String.class);
  }

  public String getUserName() {
    return getTypedField(fields, "username", String.class);
  }

  public String getEmail() {
    return getTypedField(fields, "email", String.class);
  }

  public String getDateJoined() {
    return getTypedField(fields, "date_joined", String.class);
  }

  public String getPhone() {
    return getTypedField(fields, "phone", String.class);
  }

  public String getSecondaryPhone() {
    return getTypedField(fields, "phone2", String.class);
  }

  public String getPhoto() {
    return getTypedField(fields, "photo", String.class);
  }

  public String getCompany() {
    return getTypedField(fields, "company", String.class);
  }

  public String getZipCode() {
    return getTypedField(fields, "zipcode", String.class);
  }

  public String getAddress() {
    return getTypedField(fields, "address", String.class);
  }

  public String getOffice() {
    return getTypedField(fields, "office", String.class);
  }

  public String getStatement() {
    return getTypedField(fields, "statement", String.class);
  }

  /**
   * Collects the keys ProfileUtils does not treat as predefined into a fresh set on each call; it
   * is empty if the bundle is null.
   */
  public Set<String> getExtraFields() {
    Set<String> extraFieldArray = new HashSet<>();
    if (fields != null) {
      Set<String> keys = fields.keySet();
      for (String key : keys) {
        if (!ProfileUtils.isPredefinedField(key)) {
          extraFieldArray.add(key);
        }
      }
    }
    return extraFieldArray;
  }

  @NonNull
  public Map<String, Object> getExtras() {
    Map<String, Object> extraFieldMap = new HashMap<>();
    if (fields != null) {
      Set<String> keys = fields.keySet();
      for (String key : keys) {
        if (!ProfileUtils.isPredefinedField(key)) {
          extraFieldMap.put(key, fields.get(key));
        }
      }
    }
    return extraFieldMap;
  }

  @NonNull
  public Bundle getFields() {
    return fields;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(fields);
  }

  /**
   * Keys already present are overwritten, and JSON null values are skipped, which leaves any
   * earlier value in place. Numbers that are not Integer, such as Long or Double, and nested
   * objects go through String.valueOf; for example, 3.5 is stored as the string "3.5".
   */
  private void putJsonFields(JSONObject jsonObject) {
    Iterator<String> keys = jsonObject.keys();
    while(keys.hasNext()) {
      String key = keys.next();
      try {
        Object value = jsonObject.get(key);
        if (value != null && value != JSONObject.NULL) {
          if (value instanceof Integer) {
            fields.putInt(key, (Integer) value);
          } else if (value instanceof Boolean) {
            fields.putBoolean(key, (Boolean) value);
          } else {
            fields.putString(key, String.valueOf(value));
          }
        }
      } catch (JSONException e) {
        AlradexLog.e(e, "field %s is not applicable");
      }
    }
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

  /**
   * Both creator paths ignore the given loader and delegate to the Parcel constructor.
   */
  public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.ClassLoaderCreator<Profile>() {
    @Override
    public Profile createFromParcel(Parcel source) {
      return new Profile(source);
    }

    @Override
    public Profile createFromParcel(Parcel source, ClassLoader loader) {
      return new Profile(source);
    }

    @Override
    public Profile[] newArray(int size) {
      return new Profile[size];
    }
  };
}
