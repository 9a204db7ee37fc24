/*
 * Gathers pending statistics events together with a snapshot of device details into one object.
 * Gson serializes it for the access log upload, and it can also travel through a Parcel. The
 * nested builder collects AccessLogEntry objects through addEvent or addEvents. Its toPayload then
 * reads display metrics, the network address and the device token from the Context to fill the
 * fields. The Parcel constructor and writeToParcel must agree on field order, and the event list
 * travels as a typed list read back with AccessLogEntry.CREATOR.
 */
package com.alradex.android.statistics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.alradex.android.Builder;
import com.alradex.android.constants.StatisticsConstants;
import com.alradex.android.util.DeviceUtils;
import com.alradex.android.util.NetworkUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class StatisticsPayload implements Parcelable {

    @SerializedName("ip_address")
    String ipAddress;

    @SerializedName("device_uuid")
    String deviceUuid;

    @SerializedName("device_name")
    String deviceName;

    @SerializedName("display_resolution")
    String displayResolution;

    @SerializedName("os_name")
    String osName;

    @SerializedName("os_version")
    String osVersion;

    @SerializedName("events")
    List<AccessLogEntry> events;

    StatisticsPayload() {}

    /**
     * Fields are read in the order writeToParcel writes them; readTypedList fills an existing
     * list, so a fresh one is created first.
     */
    StatisticsPayload(Parcel in) {
        deviceUuid = in.readString();
        deviceName = in.readString();
        displayResolution = in.readString();
        osName = in.readString();
        osVersion = in.readString();

        events = new ArrayList<>();
        in.readTypedList(events, AccessLogEntry.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceUuid);
        dest.writeString(deviceName);
        dest.writeString(displayResolution);
        dest.writeString(osName);
        dest.writeString(osVersion);

        // Read back in the Parcel constructor through AccessLogEntry.CREATOR, after the five
        // strings above.
        dest.writeTypedList(events);
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mDeviceUuid=" + deviceUuid +
                ", mDeviceName=" + deviceName +
                ", mDisplayResolution=" + displayResolution +
                ", mOsName=" + osName +
                ", mDeviceName=" + deviceName +
                ", mOsVersion=" + osVersion +
                ", mEvents=" + events + ">";
    }

    public static final Parcelable.Creator<StatisticsPayload> CREATOR = new ClassLoaderCreator<StatisticsPayload>() {
        @Override
        public StatisticsPayload createFromParcel(Parcel source) {
            return createPayload(source);
        }

        @Override
        public StatisticsPayload[] newArray(int size) {
            return createPayloadArray(size);
        }

        @Override
        public StatisticsPayload createFromParcel(Parcel in, ClassLoader loader) {
            return createPayload(in, loader);
        }

        public StatisticsPayload createPayload(Parcel source, ClassLoader loader) {
            return new StatisticsPayload(source);
        }

        public StatisticsPayload createPayload(Parcel source) {
            return new StatisticsPayload(source);
        }

        public StatisticsPayload[] createPayloadArray(int size) {
            return new StatisticsPayload[size];
        }
    };

    static class StatisticsPayloadBuilder implements Builder {
        private final Context context;
        /**
         * The builder owns this list and toPayload hands it to the payload itself, so events added
         * after that call also appear in the built payload.
         */
        private List<AccessLogEntry> events = new ArrayList<>();

        StatisticsPayloadBuilder(Context context) {
            this.context = context;
        }

        StatisticsPayloadBuilder addEvent(AccessLogEntry event) {
            this.events.add(event);
            return this;
        }

        /**
         * addAll copies the element references into the builder's own list, so the caller may
         * clear its list afterwards without emptying this one.
         */
        StatisticsPayloadBuilder addEvents(List<AccessLogEntry> events) {
            this.events.addAll(events);
            return this;
        }

        public StatisticsPayload toPayload() {
            DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(context);

            StatisticsPayload payload = new StatisticsPayload();
            payload.ipAddress = NetworkUtils.getIpAddress(context);
            payload.deviceUuid = DeviceUtils.getDeviceToken(context);
            payload.deviceName = StatisticsConstants.DEVICE_NAME;
            // Width by height in pixels: a display 1080 wide and 1920 high gives "1080x1920".
            payload.displayResolution = String.format(Locale.getDefault(), "%dx%d", metrics.widthPixels, metrics.heightPixels);
            payload.osName = "Android";
            payload.osVersion = StatisticsConstants.OS_VERSION;
            payload.events = events;
            return payload;
        }

        @Override
        public Object build() {
            // Same result as toPayload, typed as Object for the Builder interface.
            return toPayload();
        }
    }
}
