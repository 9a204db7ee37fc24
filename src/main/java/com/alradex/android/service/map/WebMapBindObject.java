/*
 * Receives map events from JavaScript running in a WebView and forwards each one to a
 * WebMapListener, adding the WebMapBlock that owns this object. Every event method is exposed to
 * the page script through @JavascriptInterface. Events that arrive while no listener is set are
 * dropped, and setListener can replace the listener at any time.
 */
package com.alradex.android.service.map;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.alradex.android.block.ui.WebMapBlock;

public class WebMapBindObject {
    private final WebMapBlock mapBlock;
    /**
     * Null until setListener is called and checked on every event.
     */
    private WebMapListener listener;

    public WebMapBindObject(@NonNull WebMapBlock mapBlock) {
        this.mapBlock = mapBlock;
    }

    public void setListener(WebMapListener listener) {
        this.listener = listener;
    }

    /**
     * The WebView calls methods exposed this way on a background thread rather than the main
     * thread, so listener callbacks run off the UI thread.
     */
    @JavascriptInterface
    public void onClickOnMap(double lat, double lng) {
        if (listener != null) {
            listener.onClickOnMap(mapBlock, lat, lng);
        }
    }

    @JavascriptInterface
    public void onClickOnMyLocation(double lat, double lng) {
        if (listener != null) {
            listener.onClickOnMyLocation(mapBlock, lat, lng);
        }
    }

    @JavascriptInterface
    public void onClickOnMarker(int id, double lat, double lng) {
        if (listener != null) {
            listener.onClickOnMarker(mapBlock, id, lat, lng);
        }
    }

    @JavascriptInterface
    public void onMyLocationChanged(double lat, double lng) {
        if (listener != null) {
            listener.onMyLocationChanged(mapBlock, lat, lng);
        }
    }

    @JavascriptInterface
    public void onMarkerAdded(int id, double lat, double lng) {
        if (listener != null) {
            listener.onMarkerAdded(mapBlock, id, lat, lng);
        }
    }

    @JavascriptInterface
    public void onCenterChanged(double lat, double lng) {
        if (listener != null) {
            listener.onCenterChanged(mapBlock, lat, lng);
        }
    }

    @JavascriptInterface
    public void onDrag() {
        if (listener != null) {
            listener.onDrag(mapBlock);
        }
    }

    @JavascriptInterface
    public void onStreetViewVisibleChanged(boolean visible) {
        if (listener != null) {
            listener.onStreetViewVisibleChanged(mapBlock, visible);
        }
    }
}
