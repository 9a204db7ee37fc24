/*
 * Holds a YouTube search response envelope: a status, a message, tokens for the next and previous
 * pages, and a result field that is itself a JSON string. getVideoItems parses that string into
 * video items on every call with a fresh Gson instance. Callers therefore get a new list each time
 * and should keep it if they need it repeatedly. The object can also be parcelled, with the Parcel
 * constructor reading the fields in the order writeToParcel writes them.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An object representing a YouTube search result.
 */
public class YoutubeData extends BaseModel {

    @SerializedName("status")
    private int mStatus;

    @SerializedName("msg")
    private String mMsg;

    @SerializedName("nextPageToken")
    private String mNextPageToken;

    @SerializedName("prevPageToken")
    private String mPrevPageToken;

    /**
     * Holds the video list as JSON text rather than parsed objects; getVideoItems turns it into
     * YoutubeVideoItem instances.
     */
    @SerializedName("result")
    private String mResult;

    public YoutubeData(Parcel in) {
        mStatus = in.readInt();
        mMsg = in.readString();
        mNextPageToken = in.readString();
        mPrevPageToken = in.readString();
        mResult = in.readString();
    }

    public List<YoutubeVideoItem> getVideoItems() {
        final List<YoutubeVideoItem> videos = new ArrayList<>();
        // A null or empty result skips parsing and yields an empty list.
        if (!TextUtils.isEmpty(mResult)) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs in order to build YoutubeVideoItem objects instead of generic maps.
                Type itemListType = new TypeToken<Collection<YoutubeVideoItem>>() {}.getType();
                videos.addAll((Collection<YoutubeVideoItem>) new Gson().fromJson(mResult, itemListType));
            } catch (JsonSyntaxException e) {
                // Malformed JSON is only logged, and the caller still receives the empty list.
                AlradexLog.e(e, "failed to parse response");
            }
        }
        return videos;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMsg;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }

    public String getPrevPageToken() {
        return mPrevPageToken;
    }

    public String getResult() {
        return mResult;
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
        // Field order here must match the Parcel constructor exactly, because the Parcel holds
        // only values and not names.
        dest.writeInt(mStatus);
        dest.writeString(mMsg);
        dest.writeString(mNextPageToken);
        dest.writeString(mPrevPageToken);
        dest.writeString(mResult);
    }

    public static final Parcelable.Creator<YoutubeData> CREATOR
        = new Parcelable.ClassLoaderCreator<YoutubeData>() {
        // Both creation paths ignore the class loader and delegate to the Parcel constructor.
        @Override
        public YoutubeData createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public YoutubeData createFromParcel(Parcel source, ClassLoader loader) {
            return createItem(source, loader);
        }

        @Override
        public YoutubeData[] newArray(int size) {
            return createItemArray(size);
        }

        public YoutubeData createItem(Parcel source, ClassLoader loader) {
            return new YoutubeData(source);
        }

        public YoutubeData createItem(Parcel source) {
            return new YoutubeData(source);
        }

        public YoutubeData[] createItemArray(int size) {
            return new YoutubeData[size];
        }
    };

    @Override
    public String toString() {
        // Only the first 50 characters of the result are shown, so a 2,000-character result prints
        // as 50. StringUtils.substring returns null for a null result instead of throwing.
        return getClass().getName() +
            " <mStatus=" + getStatus()
            + ", mMsg=" + getMessage()
            + ", mNextPageToken=" + getNextPageToken()
            + ", mPrevPageToken=" + getPrevPageToken()
            + ", mResult=" + StringUtils.substring(getResult(), 0, 50)
            + ">";
    }
}
