/*
 * Describes a stored image set: a key, an array of full-size URLs and an optional array of
 * thumbnail URLs, filled by Gson from "key", "urls" and "thumb_urls". These cross a Parcel in that
 * same order. The thumbnail getters use thumb_urls only when it matches urls one to one, and
 * otherwise fall back to the full-size URLs, so a position always means the same image in both.
 * The Uri getters parse each string into a new list and return an empty list, never null.
 */
package com.alradex.android.service.image;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImageData implements Parcelable {
    public static final Creator<ImageData> CREATOR = new ClassLoaderCreator<ImageData>() {
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        @Override
        public ImageData createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ImageData(parcel);
        }

        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
    @SerializedName("key")
    private String key;
    @SerializedName("urls")
    private String[] imageUrls;
    @SerializedName("thumb_urls")
    private String[] thumbImageUrls;

    /**
     * The read order key, urls, thumbs must match writeToParcel; createStringArray gives null back
     * where writeStringArray was given null.
     */
    public ImageData(Parcel in) {
        key = in.readString();
        imageUrls = in.createStringArray();
        thumbImageUrls = in.createStringArray();
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String[] getImageUrls() {
        return imageUrls;
    }

    /**
     * Example: 3 urls and 2 thumbs returns the 3 urls; 3 and 3 returns the thumbs; with urls null
     * it returns null even if thumbs exist.
     */
    @Nullable
    public String[] getThumbImageUrls() {
        if (thumbImageUrls != null && imageUrls != null
                && thumbImageUrls.length == imageUrls.length) {
            return thumbImageUrls;
        } else {
            return imageUrls;
        }
    }

    @NonNull
    public List<Uri> getImageUris() {
        List<Uri> uriList = new ArrayList<>();
        // A null urls array yields an empty list rather than null.
        if (imageUrls != null) {
            for (String imageUrl : imageUrls) {
                uriList.add(Uri.parse(imageUrl));
            }
        }
        return uriList;
    }

    @NonNull
    public List<Uri> getThumbImageUris() {
        List<Uri> uriList = new ArrayList<>();
        // urls is checked first, so with urls null the list is empty even when thumbs exist, in
        // line with getThumbImageUrls returning null then.
        if (imageUrls != null) {
            // Thumbs are used only when the lengths match; otherwise full-size URLs stand in for
            // thumbnails.
            if (thumbImageUrls != null && imageUrls.length == thumbImageUrls.length) {
                for (String imageUrl : thumbImageUrls) {
                    uriList.add(Uri.parse(imageUrl));
                }
            } else {
                for (String imageUrl : imageUrls) {
                    uriList.add(Uri.parse(imageUrl));
                }
            }
        }
        return uriList;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Parcelable
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeStringArray(imageUrls);
        dest.writeStringArray(thumbImageUrls);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Object
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array, so toString never throws on missing
        // URLs.
        return getClass().getName()
                + " <"
                + "mKey="
                + key
                + ", mImageUrls="
                + Arrays.toString(imageUrls)
                + ", mThumbImageUrls="
                + Arrays.toString(thumbImageUrls)
                + ">";
    }
}
