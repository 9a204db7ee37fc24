package com.alradex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Resolves address text or "lat,lng" strings through the platform Geocoder, with a small shared
 * cache.
 */
public class GeoCoderUtil {
    private static final int MAX_CACHE_SIZE = 30;
    private static Geocoder geocoder;

    // location-coordinates address cache
    private static final Map<String, Double[]> geoCoordCache = new LimitedSizeMap<>(MAX_CACHE_SIZE);

    public static double[] cacheGeoCoordForLocation(String address, double latitude, double longitude) {
        Double[] pair = { latitude, longitude };
        double[] geoCoordinate = new double[2];

        // A repeated address replaces the earlier coordinates.
        geoCoordCache.put(address, pair);
        geoCoordinate[0] = latitude;
        geoCoordinate[1] = longitude;

        return geoCoordinate;
    }

    private static double[] getCachedGeoCoordinate(String address) {
        double[] geoCoordinate = null;

        if (geoCoordCache.containsKey(address)) {
            Double[] pair = geoCoordCache.get(address);
            geoCoordinate = new double[2];
            geoCoordinate[0] = pair[0];
            geoCoordinate[1] = pair[1];
        }

        return geoCoordinate;
    }

    public static double[] getGeoCoordForLocation(String address) {
        // A "lat,lng" string is parsed directly. The cache is consulted only for other text.
        double[] geoCoordinate = getGeoCoordinate(address);
        if (geoCoordinate == null) {
            return getCachedGeoCoordinate(address);
        }
        return geoCoordinate;
    }

    /**
     * Gets the geocoder object
     *
     * @param context context
     *
     * @return an instance of Geocoder
     */
    private static synchronized Geocoder getGeocoder(@NonNull Context context) {
        if (geocoder == null) {
            geocoder = new Geocoder(context);
        }
        return geocoder;
    }

    /**
     * Retrieves a list of addresses for the given address
     *
     * @param context instance of the current calling context
     * @param locationName Address text
     * @param maxCandidate maximum number of candidates to return
     * @return List of addresses
     */
    @Nullable
    public static List<Address> getAddressList(@NonNull Context context,
                                               @NonNull String locationName, int maxCandidate) {
        // Geocoder lookups block on network I/O, so calls on the main thread get null without a
        // lookup.
        if (!Utils.isOnMainThread()) {
            try {
                Geocoder geocoder = getGeocoder(context);
                double[] geoCoordinate = getGeoCoordinate(locationName);

                if (geoCoordinate != null) {
                    // Clamped because getFromLocation rejects out-of-range values. Example:
                    // "95,200" is queried as 90,180.
                    double latitude = Math.max(-90.0, geoCoordinate[0]);
                    latitude = Math.min(90.0, latitude);
                    double longitude = Math.max(-180.0, geoCoordinate[1]);
                    longitude = Math.min(180.0, longitude);

                    return geocoder.getFromLocation(latitude, longitude, maxCandidate);
                } else {
                    List<Address> list = geocoder.getFromLocationName(locationName.trim(), maxCandidate);

                    if (list != null && !list.isEmpty()) {
                        Address address = list.get(0);
                        // Only the first candidate is cached, keyed by the untrimmed name that was
                        // passed in.
                        cacheGeoCoordForLocation(locationName, address.getLatitude(), address.getLongitude());
                    }
                    return list;
                }
            } catch (IOException e) {
                // Network and argument failures both end in a null return.
                AlradexLog.d("not available for network request.", e.getLocalizedMessage());
            } catch (IllegalArgumentException e) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("failed to get a location (%s).", e.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    /**
     * Retrieves geographic coordinate if the given string matches with the pattern
     *
     * @param locationName string
     *
     * @return geographic coordinate if it is a geographic coordinate, otherwise null
     */
    @Nullable
    public static double[] getGeoCoordinate(@NonNull String locationName) {
        double[] geoCoordinate = null;
        // Exactly two comma-separated parts are required. Double.parseDouble tolerates surrounding
        // spaces, so " 12.5, 7" parses.
        String[] strGeoCoordinate = TextUtils.split(locationName, ",");

        if (strGeoCoordinate != null && strGeoCoordinate.length == 2) {
            try {
                geoCoordinate = new double[2];
                geoCoordinate[0] = Double.parseDouble(strGeoCoordinate[0]);
                geoCoordinate[1] = Double.parseDouble(strGeoCoordinate[1]);
            } catch (NumberFormatException e) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("failed to parse geographic coordinate (%s).", e.getLocalizedMessage());
                }
                // Reset so a half-filled array is never returned when the second part fails.
                geoCoordinate = null;
            }
        }

        return geoCoordinate;
    }

    /**
     * Retrieves the formatted address from the given {@link Address} object
     *
     * @param addr {@link Address} object
     * @return null if failed to get a formatted address
     */
    @Nullable
    public static String getQualifiedAddress(@NonNull Address addr) {
        String address = null;
        // An index of -1 means no address lines, which gives null.
        if (addr.getMaxAddressLineIndex() > -1) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                b.append(addr.getAddressLine(i));

                // NOTE: If a space is needed in between two address elements
                if (i < addr.getMaxAddressLineIndex()) {
                    b.append(" ");
                }
            }
            address = b.toString();
        }
        return address;
    }

    /**
     * Shows the location of the given address on a map
     *
     * @param activity activity instance
     * @param addr address object
     */
    public static void showLocationOnMap(@NonNull Activity activity, @NonNull Address addr) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // %s formats each double with Double.toString, so the decimal point stays '.' in every
        // locale.
        intent.setData(Uri.parse(String.format("geo:%s,%s", addr.getLatitude(), addr.getLongitude())));
        ActivityCompat.startActivity(activity, intent, null);
    }
}
