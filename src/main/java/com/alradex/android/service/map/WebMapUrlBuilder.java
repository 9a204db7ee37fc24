package com.alradex.android.service.map;

import android.content.Context;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.Builder;
import com.alradex.android.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A builder that gets a url to load a web map content.
 *
 * Usage:
 * <pre>
 *
 *      String url = new WebMapUrlBuilder(context, mGoogleMapProvider)
 *                          .latitude(latitude)
 *                          .longitude(longitude)
 *                          .zoom(mParams.getZoomLevel())
 *                          .zoomControl(true)
 *                          .scaleControl(true)
 *                          .mapTypeControl(true)
 *                          .streetViewControl(true)
 *                          .build();
 * </pre>
 */
public class WebMapUrlBuilder implements Builder<String> {
    private final Context context;
    private final String provider;

    private double latitude;
    private double longitude;
    private int zoomLevel;

    private boolean zoomControl;
    private boolean search;
    private boolean scaleControl;
    private boolean mapTypeControl;
    private boolean streetViewControl;
    private boolean doubleClickZoom;
    private boolean scrollWheel;
    private boolean draggable;

    private String language;

    private boolean staticMap;
    private String center;
    private String markerLocation;
    private String markerLabel;
    private String markerColor;

    /**
     * Defaults: zoom 10, every control off except draggable, and an interactive (non-static) map.
     */
    public WebMapUrlBuilder(Context context, String provider) {
        // NaN marks a coordinate that has not been set
        latitude = Double.NaN;
        longitude = Double.NaN;
        zoomLevel = 10;

        zoomControl = false;
        search = false;
        scaleControl = false;
        mapTypeControl = false;
        streetViewControl = false;
        doubleClickZoom = false;
        scrollWheel = false;
        draggable = true;
        staticMap = false;

        // Taken from the default locale when the builder is created. A later locale change applies
        // only if language() is called.
        language = Locale.getDefault().getLanguage();

        this.context = context;
        this.provider = provider;
    }

    /**
     * Set a latitude value
     *
     * @param latitude latitude value
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder latitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * Set a longitude value
     *
     * @param longitude longitude value
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder longitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    /**
     * Set an initial map zoom level
     *
     * @param zoomLevel initial map zoom level
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder zoom(int zoomLevel) {
        // Not clamped. The value goes into the URL as given.
        this.zoomLevel = zoomLevel;
        return this;
    }

    /**
     * Enable to map zoom control.
     *
     * @param flag true to enable map zoom control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder zoomControl(boolean flag) {
        this.zoomControl = flag;
        return this;
    }

    /**
     * Enable to scale control.
     *
     * @param flag true to enable scale control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder scaleControl(boolean flag) {
        this.scaleControl = flag;
        return this;
    }

    /**
     * Enable to map type control.
     *
     * @param flag true to enable map type control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder mapTypeControl(boolean flag) {
        this.mapTypeControl = flag;
        return this;
    }

    /**
     * Enable to street view control.
     *
     * @param flag true to enable street view control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder streetViewControl(boolean flag) {
        this.streetViewControl = flag;
        return this;
    }

    /**
     * Enable to double tab map control.
     *
     * @param flag true to enable double tap map control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder doubleClickZoom(boolean flag) {
        this.doubleClickZoom = flag;
        return this;
    }

    /**
     * Enable to scroll wheel control.
     *
     * @param flag true to enable scroll wheel control, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder scrollWheel(boolean flag) {
        this.scrollWheel = flag;
        return this;
    }

    /**
     * Enable to allow to drag a map.
     *
     * @param flag true to allow to drag a map, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder draggable(boolean flag) {
        this.draggable = flag;
        return this;
    }

    /**
     * Enable to allow to search a location from map.
     *
     * @param flag true to allow to search location from map, or false
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder search(boolean flag) {
        this.search = flag;
        return this;
    }

    /**
     * Set a language to use as default.
     *
     * @param language language code
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder language(String language) {
        this.language = language;
        return this;
    }

    /**
     * Enable to support a static map.
     *
     * @param flag true to support static map.
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder staticMap(boolean flag) {
        this.staticMap = flag;
        return this;
    }

    /**
     * Set a center location to show on the map.
     *
     * @param location Map center location to show on this map. A string may be formatted of coordinate info like "{latitude},{longitude}"
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder center(String location) {
        // Used only when staticMap is true; otherwise build() ignores it.
        this.center = location;
        return this;
    }

    /**
     * Set a marker to show on a static map.
     *
     * @param location Marker location to show on this map. A string may be formatted of coordinate info like "{latitude},{longitude}"
     * @param label Name of it on a static map.
     * @param color Marker color on a static map. This value may be formatted like "ff0000" to red color.
     * @return WebMapUrlBuilder instance
     */
    public WebMapUrlBuilder markers(String location, String label, String color) {
        // Used only for a static map. A null label or color prints as the text "null" in the
        // markers parameter.
        this.markerLocation = location;
        this.markerLabel = label;
        this.markerColor = color;
        return this;
    }


    /**
     * Returns a full url for WebMap.
     *
     * @return Returns a full url for WebMap.
     */
    @Override
    public String build() {
        // Used when the app's base URL is malformed.
        String prefixUrl = "https://www.platform.example/maps";
        try {
            URL baseUrl = new URL(Utils.getBaseUrl(context));
            prefixUrl = String.format("%s://%s/maps", baseUrl.getProtocol(), baseUrl.getHost());
        } catch (MalformedURLException e) {
            AlradexLog.d("failed to work with base url from app source (%s).", e.getLocalizedMessage());
        }
        StringBuilder url = new StringBuilder(prefixUrl);
        // Values are appended as they are, without URL encoding, so provider and language must
        // already be URL-safe.
        url.append("?provider=").append(provider);

        // Added only when both coordinates are set. Setting just one leaves latlng out entirely.
        // Latitude 37.5 and longitude 127.0 give "&latlng=37.5,127.0".
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            url.append("&latlng=").append(latitude).append(",").append(longitude);
        }
        // Booleans append as true or false. These parameters are always present, even at their
        // defaults.
        url.append("&search=").append(search);
        url.append("&zoom_level=").append(zoomLevel);
        url.append("&zoom_control=").append(zoomControl);
        url.append("&scale_control=").append(scaleControl);
        url.append("&map_type_control=").append(mapTypeControl);
        url.append("&street_view_control=").append(streetViewControl);
        url.append("&double_click_zoom=").append(doubleClickZoom);
        url.append("&scrollwheel=").append(scrollWheel);
        url.append("&draggable=").append(draggable);
        url.append("&language=").append(language);
        url.append("&static=").append(staticMap);

        if (staticMap) { // apply locations only for a static map
            // A null or empty center or marker location is skipped.
            if (!TextUtils.isEmpty(center)) {
                url.append("&center=").append(center);
            }
            if (!TextUtils.isEmpty(markerLocation)) {
                // The color is given without a prefix. markers("37.5,127.0", "A", "ff0000") gives
                // "&markers=color:0xff0000|label:A|37.5,127.0".
                url.append(String.format("&markers=color:0x%s|label:%s|%s", markerColor, markerLabel, markerLocation));
            }
        }

        return url.toString();
    }
}
