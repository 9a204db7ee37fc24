/*
 * Callbacks for a web map's page lifecycle and user interactions, each naming the WebMapBlock that
 * raised it along with any coordinates, marker id or visibility flag.
 */
package com.alradex.android.service.map;

import com.alradex.android.block.ui.WebMapBlock;

public interface WebMapListener {
    /**
     * The load and page-change events have no counterpart in WebMapBindObject.
     */
    void onMapLoadStarted(WebMapBlock mapBlock);
    void onMapLoadFinished(WebMapBlock mapBlock);

    void onPageChanged(WebMapBlock mapBlock);

    void onClickOnMap(WebMapBlock mapBlock, double lat, double lng);
    void onClickOnMyLocation(WebMapBlock mapBlock, double lat, double lng);
    void onMyLocationChanged(WebMapBlock mapBlock, double lat, double lng);
    void onClickOnMarker(WebMapBlock mapBlock, int id, double lat, double lng);
    void onDrag(WebMapBlock mapBlock);
    void onCenterChanged(WebMapBlock mapBlock, double lat, double lng);
    void onMarkerAdded(WebMapBlock mapBlock, int id, double lat, double lng);

    void onStreetViewVisibleChanged(WebMapBlock mapBlock, boolean visible);
}
