/*
 * Shows a single point on a map, or lets the user pick one, and returns it to the caller.
 * onPreInitialized reads the mode and the starting point, taking saved state first and then the
 * intent. onPostInitialized chooses the map block and wires the done button; once the map is
 * ready, showPoint centres on the known point. In pick mode, taps go through pick, which stores
 * the point in the fields that onSaveInstanceState and the done button read. Both blocks are used
 * through MapInterface, so showPoint and pick never need to know which one is live.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.R;
import com.alradex.android.block.ui.GoogleMapsBlock;
import com.alradex.android.block.ui.WebMapBlock;
import com.alradex.android.service.map.MapInterface;
import com.alradex.android.service.map.WebMapListenerAdapter;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map screen for the map fields, request 224. Mode 0 shows the "latitude"/"longitude" point; mode
 * 1 lets the user tap a point and returns it as double extras with RESULT_OK. "mapType" is always
 * "google" and "__id" is only for the caller, so neither is read. The map is a GoogleMapsBlock when
 * the application says Google Maps is available, else a WebMapBlock.
 */
public class AlradexMapActivity extends AlradexBaseActivity implements View.OnClickListener {

  private static final int MODE_PICK = 1;

  /**
   * Only MODE_PICK is ever checked, so any other value behaves as the show mode.
   */
  private int mode;
  /**
   * NaN until a point is known, from the extras or from a tap in pick mode.
   */
  private double latitude = Double.NaN;
  private double longitude = Double.NaN;

  private MapInterface mapBlock;

  @Override protected int getTitleResourceId() {
    return mode == MODE_PICK ? R.string.record_map_select_on_map : R.string.map_title;
  }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_map;
  }

  @Override protected void onPreInitialized(Bundle savedInstanceState) {
    Intent intent = getIntent();
    mode = intent.getIntExtra("mode", 0);
    // A point picked before a recreation wins over the one the caller passed.
    Bundle source = (savedInstanceState != null && savedInstanceState.containsKey("latitude")) ? savedInstanceState : intent.getExtras();
    // Both keys must be present; with only one of them, the point stays NaN and nothing is shown.
    if (source != null && source.containsKey("latitude") && source.containsKey("longitude")) {
      latitude = source.getDouble("latitude");
      longitude = source.getDouble("longitude");
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved while the point is unknown, so a recreation falls back to the caller's
    // extras.
    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
      outState.putDouble("latitude", latitude);
      outState.putDouble("longitude", longitude);
    }
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    ViewGroup container = findViewById(R.id.map_container);
    View block;
    if (Utils.isGoogleMapsAvailable(this)) {
      GoogleMapsBlock googleMapsBlock = new GoogleMapsBlock(this);
      // Must be set before the location permissions are granted, see GoogleMapsBlock.getMapAsync.
      googleMapsBlock.getMapAsync(googleMapReadyCallback);
      mapBlock = googleMapsBlock;
      block = googleMapsBlock;
      mBlockManager.putUiBlock(googleMapsBlock);
    } else {
      WebMapBlock webMapBlock = new WebMapBlock(this);
      webMapBlock.setListener(webMapListener, false);
      mapBlock = webMapBlock;
      block = webMapBlock;
      // Registered so that the block manager cleans the WebView up with the activity.
      mBlockManager.putUiBlock(webMapBlock);
    }
    container.addView(block, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    View doneButton = findViewById(R.id.done);
    if (mode == MODE_PICK) {
      doneButton.setOnClickListener(this);
    } else {
      // Show mode has nothing to return, so the done button is hidden and onClick is never
      // reached.
      doneButton.setVisibility(View.GONE);
    }
  }

  private void showPoint() {
    // Both coordinates must be known; otherwise the map is left as the block opened it.
    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
      mapBlock.setMyLocation(latitude, longitude);
      mapBlock.setZoomLevel(15);
      mapBlock.moveToLocation(latitude, longitude);
    }
  }

  private void pick(double lat, double lng) {
    latitude = lat;
    longitude = lng;
    // Unlike showPoint, this neither zooms nor moves the view; it only sets the location at the
    // tapped point.
    mapBlock.setMyLocation(lat, lng);
  }

  private final GoogleMapsBlock.OnMapReadyCallback googleMapReadyCallback = new GoogleMapsBlock.OnMapReadyCallback() {
    @Override public void onMapReady(GoogleMap map) {
      showPoint();
      if (mode == MODE_PICK) {
        // The click listener is set only in pick mode, so taps in show mode change nothing.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
          @Override public void onMapClick(LatLng latLng) {
            pick(latLng.latitude, latLng.longitude);
          }
        });
      }
    }
  };

  private final WebMapListenerAdapter webMapListener = new WebMapListenerAdapter() {
    @Override public void onMapLoadFinished(WebMapBlock mapBlock) {
      // The first map page is built without dragging.
      mapBlock.setDraggable(true);
      showPoint();
    }

    @Override public void onClickOnMap(WebMapBlock mapBlock, final double lat, final double lng) {
      // Web taps in show mode are dropped here, the same way the Google map simply gets no click
      // listener.
      if (mode == MODE_PICK) {
        // Page events arrive on the WebView's bridge thread.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            pick(lat, lng);
          }
        });
      }
    }
  };

  @Override public void onClick(View v) {
    // Until a point is known the user is asked to tap one. A point passed in the caller's extras
    // is already enough to return.
    if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
      ToastUtils.showToast(this, R.string.record_map_select_on_map);
      return;
    }
    Intent data = new Intent();
    data.putExtra("latitude", latitude);
    data.putExtra("longitude", longitude);
    // The coordinates go back as double extras under the same keys the caller used to pass them
    // in.
    setResult(RESULT_OK, data);
    finish();
  }
}
