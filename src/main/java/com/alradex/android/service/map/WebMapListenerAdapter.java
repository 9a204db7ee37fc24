/*
 * Implements every WebMapListener callback as an empty method, so a caller can subclass it and
 * override only the events it cares about, and any event left alone is ignored.
 */
package com.alradex.android.service.map;

import com.alradex.android.block.ui.WebMapBlock;

/**
 * This class is concrete, so any method added to WebMapListener needs an empty body here as well;
 * otherwise this class fails to compile.
 */
public class WebMapListenerAdapter implements WebMapListener {
    @Override
    public void onMapLoadStarted(WebMapBlock mapBlock) {}

    @Override
    public void onMapLoadFinished(WebMapBlock mapBlock) {}

    @Override
    public void onPageChanged(WebMapBlock mapBlock) {}

    @Override
    public void onClickOnMap(WebMapBlock mapBlock, double lat, double lng) {}

    @Override
    public void onClickOnMyLocation(WebMapBlock mapBlock, double lat, double lng) {}

    @Override
    public void onMyLocationChanged(WebMapBlock mapBlock, double lat, double lng) {}

    @Override
    public void onClickOnMarker(WebMapBlock mapBlock, int id, double lat, double lng) {}

    @Override
    public void onDrag(WebMapBlock mapBlock) {}

    @Override
    public void onCenterChanged(WebMapBlock mapBlock, double lat, double lng) {}

    @Override
    public void onMarkerAdded(WebMapBlock mapBlock, int id, double lat, double lng) {}

    @Override
    public void onStreetViewVisibleChanged(WebMapBlock mapBlock, boolean visible) {}
}
