/*
 * Declares the operations a map view offers: toggling controls, reading the centre, setting the
 * zoom, placing and clearing the user's own location, moving the view, and managing numbered
 * markers, info windows and circles. Every method returns nothing, and getCenter delivers its
 * value asynchronously as a String through a ValueCallback. The methods from the controls through
 * sendMarkerToFront are marked for the main thread, while the info-window, circle and
 * delayed-marker methods carry no such annotation.
 */
package com.alradex.android.service.map;

import android.support.annotation.MainThread;
import android.webkit.ValueCallback;

public interface MapInterface {

    // controllers
    @MainThread
    void enableMapTypeControl(boolean flag);

    @MainThread
    void enableZoomControl(boolean flag);

    @MainThread
    void enableStreetViewControl(boolean flag);

    @MainThread
    void setDraggable(boolean flag);

    @MainThread
    void enableScrollWheel(boolean flag);

    @MainThread
    void enableScaleControl(boolean flag);

    @MainThread
    void enableSearch(boolean flag);


    // map status
    @MainThread
    void getCenter(ValueCallback<String> callback);

    @MainThread
    void setZoomLevel(int level);


    // current location
    @MainThread
    void setMyLocation(double latitude, double longitude);

    @MainThread
    void moveToMyLocation();

    @MainThread
    void unsetMyLocation();

    @MainThread
    void addInfoWindowToMyLocation(String address, int width, boolean autoOpen);

    @MainThread
    void showInfoWindowOnMyLocation();

    @MainThread
    void closeInfoWindowOnMyLocation();

    @MainThread
    void clearInfoWindowOnMyLocation();


    // center location
    @MainThread
    void moveToLocation(double latitude, double longitude);


    // markers
    @MainThread
    void addMarker(int id, double latitude, double longitude);

    /**
     * Takes the same integer id that was given to addMarker.
     */
    @MainThread
    void clearMarker(int markerId);

    @MainThread
    void clearMarkers();

    @MainThread
    void sendMarkerToFront(int id);


    // info windows
    void addInfoWindow(int id, String address, int width, boolean autoOpen);

    /**
     * Info windows are keyed by the integer passed to addInfoWindow.
     */
    void showInfoWindow(int id);

    void showAllInfoWindows();

    void closeInfoWindow(int id);

    void closeAllInfoWindows();

    void clearInfoWindow(int id);

    void clearAllInfoWindows();

    // circles
    void addCircle(double lat, double lng, float radius);

    /**
     * The overload with a String id lets a circle be tracked by name as well as by its centre.
     */
    void addCircle(String id, double lat, double lng, float radius);

    /**
     * Identifies the circle only by its centre coordinates, with no id.
     */
    void removeCircle(double lat, double lng);

    void removeCircle(String id, double lat, double lng);

    void clearAllCircles();

    // marker utils
    void addMarkerAtDelayed(final int id, double latitude, double longitude, long delay);
}
