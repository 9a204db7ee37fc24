/*
 * Holds a location setting with a radius, a default coordinate stored as "lat,lng" text and a
 * user-settings flag stored as text. Gson fills it from JSON by the serialized names, and Android
 * passes it between components as a Parcel. Both the coordinate and the flag are interpreted from
 * their raw text on every call to their getters. Only the raw fields are parcelled, so a copy made
 * from a Parcel returns the same parsed results.
 */
package com.alradex.android.service.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class LocationInfo implements Parcelable {
    @SerializedName("radius")
    private float radius;

    @SerializedName("default_location")
    private String defaultLocation;

    @SerializedName("allow_user_settings")
    private String allowUserSettingsValue;

    /**
     * Reads a float and then two strings, in the same order writeToParcel writes them; changing
     * one order without the other swaps the default location and the flag.
     */
    public LocationInfo(Parcel in) {
        radius = in.readFloat();
        defaultLocation = in.readString();
        allowUserSettingsValue = in.readString();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Nullable
    public LatLng getDefaultLocation() {
        // Returns null for null or empty text and for any text that fails to parse, so callers
        // must handle a missing default.
        LatLng latLng = null;
        if (!TextUtils.isEmpty(defaultLocation)) {
            try {
                // For example, "37.5,127.0" splits into two parts and gives LatLng(37.5, 127.0). A
                // single value such as "37.5" throws IndexOutOfBoundsException and "a,b" throws
                // NumberFormatException, and both leave the result null. Each part is parsed as a
                // float before LatLng receives it.
                String[] locations = TextUtils.split(defaultLocation, ",");
                latLng = new LatLng(Float.valueOf(locations[0]), Float.valueOf(locations[1]));
            } catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException ignore) {}
        }
        return latLng;
    }

    /**
     * Only the exact lowercase text "true" gives true; null, "TRUE" or "1" all give false.
     */
    public boolean allowUserSettings() {
        return TextUtils.equals(allowUserSettingsValue, "true");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(radius);
        dest.writeString(defaultLocation);
        dest.writeString(allowUserSettingsValue);
    }

    @Override
    public String toString() {
        // Prints parsed values, so an unparsable location shows as null.
        return getClass().getName() + " <"
                + "mDefaultLocation" + "=" + getDefaultLocation() + ", "
                + "mRadius" + "=" + getRadius() + ", "
                + "mAllowUserSettings" + "=" + allowUserSettings()
                + ">";
    }

    /**
     * Both createFromParcel variants ignore the class loader and rebuild through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<LocationInfo> CREATOR = new ClassLoaderCreator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new LocationInfo(source);
        }

        @Override
        public LocationInfo createFromParcel(Parcel source) {
            return new LocationInfo(source);
        }

        @Override
        public LocationInfo[] newArray(int size){
            return new LocationInfo[size];
        }
    };
}
