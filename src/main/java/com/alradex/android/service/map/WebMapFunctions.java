/*
 * Builds JavaScript call text for a map page, with one static method per map operation, named like
 * those in MapInterface. Each method either fills a format template with its arguments or returns
 * a fixed string. Nothing here runs the script: the caller must evaluate the text in a page that
 * defines functions with these names. String arguments pass through JSONObject.quote so they
 * arrive as quoted literals, while numbers and booleans are written bare.
 */
package com.alradex.android.service.map;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Holds no state; every member is a static template or a static builder.
 */
public class WebMapFunctions {
    /**
     * With %s a boolean prints as true or false, so enableZoomControl(true) gives
     * "enableZoomControl(true);".
     */
    private final static String enableMapTypeControlScript = "enableMapTypeControl(%s);";
    private final static String enableZoomControlScript = "enableZoomControl(%s);";
    private final static String enableStreetViewControlScript = "enableStreetViewControl(%s);";
    private final static String setDraggableScript = "setDraggable(%s);";
    private final static String enableScrollWheelScript = "enableScrollWheel(%s);";
    private final static String enableScaleControlScript = "enableScaleControl(%s);";
    private final static String enableSearchScript = "enableSearch(%s);";

    /**
     * Takes no arguments, and the page function decides what centre text it yields.
     */
    private final static String getCenterScript = "getCenter();";
    private final static String setZoomLevelScript = "setZoomLevel(%s);";

    private final static String setMyLocationScript = "setMyLocation(%s, %s);";
    private final static String moveToMyLocationScript = "moveToMyLocation();";
    private final static String unsetMyLocationScript = "unsetMyLocation();";
    private final static String addInfoWindowToMyLocationScript = "addInfoWindowToMyLocation(%s, %s, %s);";
    private final static String showInfoWindowOnMyLocationScript = "showInfoWindowOnMyLocation()";
    private final static String closeInfoWindowOnMyLocationScript = "closeInfoWindowOnMyLocation()";
    private final static String clearInfoWindowOnMyLocationScript = "clearInfoWindowOnMyLocation()";

    private final static String moveToLocationScript = "moveToLocation(%s, %s);";

    private final static String addMarkerScript = "addMarker(%s, %s, %s);";
    private final static String clearMarkerScript = "clearMarker(%s);";
    private final static String clearMarkersScript = "clearMarkers();";
    private final static String sendMarkerToFrontScript = "sendMarkerToFront(%s);";

    private final static String addInfoWindowScript = "addInfoWindow(%s, %s, %s, %s)";
    private final static String showInfoWindowScript = "showInfoWindow(%s);";
    private final static String showAllInfoWindowsScript = "showAllInfoWindows();";
    private final static String closeInfoWindowScript = "closeInfoWindow(%s);";
    private final static String clearInfoWindowScript = "clearInfoWindow(%s);";
    private final static String closeAllInfoWindowsScript = "closeAllInfoWindows();";
    private final static String clearAllInfoWindowsScript = "clearAllInfoWindows();";

    // circle
    private final static String addCircleScript = "addCircle(\"{\\\"center\\\":{\\\"lat\\\":%f,\\\"lng\\\":%f},\\\"radius\\\":%f}\")";
    private final static String removeCircleScript = "removeCircle(%f, %f);";
    private final static String clearAllCirclesScript = "clearAllCircles();";


    public static String enableMapTypeControl(boolean flag) {
        return String.format(enableMapTypeControlScript, flag);
    }

    public static String enableZoomControl(boolean flag) {
        return String.format(enableZoomControlScript, flag);
    }

    public static String enableStreetViewControl(boolean flag) {
        return String.format(enableStreetViewControlScript, flag);
    }

    public static String setDraggable(boolean flag) {
        return String.format(setDraggableScript, flag);
    }

    public static String enableScrollWheel(boolean flag) {
        return String.format(enableScrollWheelScript, flag);
    }

    public static String enableScaleControl(boolean flag) {
        return String.format(enableScaleControlScript, flag);
    }

    public static String enableSearch(boolean flag) {
        return String.format(enableSearchScript, flag);
    }

    /**
     * The int prints bare, so setZoomLevel(12) gives "setZoomLevel(12);".
     */
    public static String setZoomLevel(int level) {
        return String.format(setZoomLevelScript, level);
    }


    /**
     * %s prints a Double as Double.toString would, with a dot in every locale, so
     * setMyLocation(37.5, 127.0) gives "setMyLocation(37.5, 127.0);".
     */
    public static String setMyLocation(double lat, double lng) {
        return String.format(setMyLocationScript, lat, lng);
    }

    public static String moveToMyLocation() {
        return moveToMyLocationScript;
    }

    public static String unsetMyLocation() {
        return unsetMyLocationScript;
    }

    public static String addInfoWindowToMyLocation(String address, int width, boolean autoOpen) {
        // JSONObject.quote wraps the address in double quotes and escapes quotes and backslashes
        // inside it, so a value containing quotes cannot end the literal early.
        return String.format(addInfoWindowToMyLocationScript, JSONObject.quote(address), width, autoOpen);
    }

    public static String showInfoWindowOnMyLocation() {
        return showInfoWindowOnMyLocationScript;
    }

    public static String closeInfoWindowOnMyLocation() {
        return closeInfoWindowOnMyLocationScript;
    }

    public static String clearInfoWindowOnMyLocation() {
        return clearInfoWindowOnMyLocationScript;
    }


    public static String moveToLocation(double lat, double lng) {
        return String.format(moveToLocationScript, lat, lng);
    }



    /**
     * For example, addMarker(3, 37.5, 127.0) gives "addMarker(3, 37.5, 127.0);".
     */
    public static String addMarker(int id, double lat, double lng) {
        return String.format(addMarkerScript, id, lat, lng);
    }

    public static String clearMarker(int id) {
        return String.format(clearMarkerScript, id);
    }

    public static String clearMarkers() {
        return clearMarkersScript;
    }


    public static String sendMarkerToFront(int id) {
        return String.format(sendMarkerToFrontScript, id);
    }


    /**
     * The address is quoted like the one in addInfoWindowToMyLocation, and the id, width and
     * bAutoOpen values are written bare in that order.
     */
    public static String addInfoWindow(int id, String address, int width, boolean bAutoOpen) {
        return String.format(addInfoWindowScript, id, JSONObject.quote(address), width, bAutoOpen);
    }

    public static String showInfoWindow(int id) {
        return String.format(showInfoWindowScript, id);
    }

    public static String showAllInfoWindows() {
        return showAllInfoWindowsScript;
    }


    public static String closeInfoWindow(int id) {
        return String.format(closeInfoWindowScript, id);
    }

    public static String clearInfoWindow(int id) {
        return String.format(clearInfoWindowScript, id);
    }

    public static String closeAllInfoWindows() {
        return closeAllInfoWindowsScript;
    }

    public static String clearAllInfoWindows() {
        return clearAllInfoWindowsScript;
    }

    /**
     * Locale.US keeps %f using a dot, because a locale with a decimal comma would write
     * "37,500000" and break both the JSON and the argument list. For example, addCircle(37.5,
     * 127.0, 100f) gives
     * addCircle("{\"center\":{\"lat\":37.500000,\"lng\":127.000000},\"radius\":100.000000}"), so
     * the page receives JSON text as a string rather than an object.
     */
    public static String addCircle(double lat, double lng, float radius) {
        return String.format(Locale.US, addCircleScript, lat, lng, radius);
    }

    public static String removeCircle(double lat, double lng) {
        // Six decimals, the same centre text that addCircle writes.
        return String.format(Locale.US, removeCircleScript, lat, lng);
    }

    public static String clearAllCircles() {
        return clearAllCirclesScript;
    }

    public static String getCenter() {
        return getCenterScript;
    }
}
