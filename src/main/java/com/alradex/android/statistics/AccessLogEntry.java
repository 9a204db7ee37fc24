/*
 * Models one recorded statistics event: a name plus the wall-clock time in milliseconds at which
 * the entry was built. It is serialized by Gson under the keys event and updated, and it can also
 * be passed through a Parcel. The nested builder creates entries and stamps the time when toEntry
 * is called. The CREATOR reads entries back from a Parcel through the Parcel constructor.
 */
package com.alradex.android.statistics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.Builder;
import com.google.gson.annotations.SerializedName;

class AccessLogEntry implements Parcelable {

    @SerializedName("event")
    String event;

    @SerializedName("updated")
    long updated;

    AccessLogEntry() {}

    /**
     * Reads the fields in the same order writeToParcel writes them, event then updated; changing
     * one order without the other misreads the parcel.
     */
    AccessLogEntry(Parcel in) {
        event = in.readString();
        updated = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeLong(updated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " <mEvent=" + event +
                ", mUpdated=" + updated + ">";
    }

    /**
     * Both createFromParcel overloads end in the Parcel constructor; the class loader is accepted
     * and not used.
     */
    public static final Parcelable.Creator<AccessLogEntry> CREATOR = new ClassLoaderCreator<AccessLogEntry>() {
        @Override
        public AccessLogEntry createFromParcel(Parcel source) {
            return createEntry(source);
        }

        @Override
        public AccessLogEntry[] newArray(int size) {
            return createEntryArray(size);
        }

        @Override
        public AccessLogEntry createFromParcel(Parcel in, ClassLoader loader) {
            return createEntry(in, loader);
        }

        public AccessLogEntry createEntry(Parcel source, ClassLoader loader) {
            return new AccessLogEntry(source);
        }

        public AccessLogEntry createEntry(Parcel in) {
            return new AccessLogEntry(in);
        }

        public AccessLogEntry[] createEntryArray(int size) {
            return new AccessLogEntry[size];
        }
    };

    static class AccessLogEntryBuilder implements Builder {

        private final Context context;

        private final String event;

        AccessLogEntryBuilder(Context context, String event) {
            this.context = context;
            this.event = event;
        }

        /**
         * The timestamp comes from System.currentTimeMillis at this call, not from when the
         * builder was constructed.
         */
        public AccessLogEntry toEntry() {
            AccessLogEntry entry = new AccessLogEntry();
            entry.event = this.event;
            entry.updated = System.currentTimeMillis();
            return entry;
        }

        @Override
        public Object build() {
            return toEntry();
        }
    }
}
