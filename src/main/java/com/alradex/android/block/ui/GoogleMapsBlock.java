/*
 * A view block that shows a Google map from a MapFragment and carries out MapInterface commands by
 * posting each one to the view's message queue, so it runs on the UI thread after any earlier
 * commands. The constructor inflates the layout, asks the fragment for the map, and reads the
 * starting location, zoom, title and description from XML attributes. When the map arrives,
 * onMapReady asks for fine and then coarse location permission; only after both are granted does
 * setUpMap store the map, set the camera and tell the listener registered through getMapAsync.
 * Commands that need the map check the field when they run, so they do nothing until setup is
 * done. Markers are kept under caller-chosen int ids and circles under string keys.
 */
package com.alradex.android.block.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.webkit.ValueCallback;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.service.map.MapInterface;
import com.alradex.android.util.ToastUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GoogleMapsBlock extends FrameBlock implements MapInterface, com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Stays null until both location permissions are granted and setUpMap runs.
     */
    private GoogleMap map;
    private MapFragment mapFragment;
    /**
     * Called once, at the end of setUpMap; a listener registered after that point is never called.
     */
    private OnMapReadyCallback mapReadyCallback;

    private boolean myLocationEnabled;
    /**
     * Set from the XML attributes or by setMyLocation; used for the first camera position and by
     * moveToMyLocation.
     */
    private LatLng myLocation;
    /**
     * Kept apart from the markers registry, so clearMarker and clearMarkers never touch it.
     */
    private Marker myLocationMarker;

    /**
     * Keyed by the caller's marker id; putting a second marker under the same id replaces the
     * stored reference.
     */
    private SparseArray<Marker> markers = new SparseArray<>();
    /**
     * Keyed by the caller's circle key, or by the map-assigned circle id when no key was given.
     */
    private Map<String, Circle> circles = new HashMap<>();

    /**
     * Read only by setUpMap; setZoomLevel moves the camera but does not change this field.
     */
    private int zoomLevel;
    /**
     * A marker for the start location is added only when both title and description are non-empty.
     */
    private String title;
    private String description;

    public GoogleMapsBlock(Context context) {
        this(context, null);
    }

    public GoogleMapsBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoogleMapsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the layout to this view, which puts the R.id.map fragment into the activity so
        // the lookup below can find it.
        inflater.inflate(R.layout.google_maps_block, this, true);

        // The map is only requested when the host is a AlradexBaseActivity. Otherwise map never
        // gets set and every posted operation is a no-op.
        if (context instanceof AlradexBaseActivity) {
            MapFragment mapFragment = (MapFragment) ((AlradexBaseActivity) context).getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            this.mapFragment = mapFragment;
        }

        // With null attrs, as from the one-argument constructor, every read below falls back to
        // its default.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GoogleMapsBlock, 0, 0);

        myLocationEnabled = typedArray.getBoolean(R.styleable.GoogleMapsBlock_block_myLocationEnabled, true);
        {
            // Float.MIN_VALUE marks a missing attribute; both coordinates must be present, so a
            // latitude of 35.0 with no longitude leaves myLocation null.
            float latitude = typedArray.getFloat(R.styleable.GoogleMapsBlock_block_latitude, Float.MIN_VALUE);
            float longitude = typedArray.getFloat(R.styleable.GoogleMapsBlock_block_longitude, Float.MIN_VALUE);
            if (Float.compare(latitude, Float.MIN_VALUE) != 0 && Float.compare(longitude, Float.MIN_VALUE) != 0) {
                myLocation = new LatLng(latitude, longitude);
            }
        }

        // Defaults to zoom level 1 when the attribute is missing.
        zoomLevel = typedArray.getInteger(R.styleable.GoogleMapsBlock_block_zoomLevel, 1);

        title = typedArray.getString(R.styleable.GoogleMapsBlock_block_title);
        description = typedArray.getString(R.styleable.GoogleMapsBlock_block_description);

        // The TypedArray is recycled only after every attribute has been read.
        typedArray.recycle();
    }

    /**
     * Google Maps calls this when the fragment's map is ready; it starts the permission chain
     * rather than using the map at once.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Context context = getContext();
        if(context instanceof AlradexBaseActivity) {
            PermissionRequester.request((AlradexBaseActivity) context, "android.permission.ACCESS_FINE_LOCATION", PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_FINE_LOCATION, new FineLocationResultCallback(googleMap));
        }
    }

    /**
     * Holds the map while the fine-location request is pending; only a grant moves on to the
     * coarse request, and a denial ends the chain with the map field still null.
     */
    private final class FineLocationResultCallback implements AlradexBaseActivity.PermissionCallback {
        private final GoogleMap map;

        private FineLocationResultCallback(@NonNull GoogleMap map) {
            this.map = map;
        }

        @Override
        public void onCheckPermission(@NonNull AlradexBaseActivity activity, @NonNull String permission, int requestCode, boolean result) {
            if(result) {
                Context context = getContext();
                if(context instanceof AlradexBaseActivity) {
                    PermissionRequester.request((AlradexBaseActivity) context, "android.permission.ACCESS_COARSE_LOCATION", PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION, new CoarseLocationResultCallback(map));
                }
            }
        }
    }

    /**
     * Last step of the permission chain: a grant hands the map to setUpMap, and a denial shows a
     * toast instead.
     */
    private final class CoarseLocationResultCallback implements AlradexBaseActivity.PermissionCallback {
        private final GoogleMap map;

        private CoarseLocationResultCallback(@NonNull GoogleMap map) {
            this.map = map;
        }

        @Override
        public void onCheckPermission(@NonNull AlradexBaseActivity activity, @NonNull String permission, int requestCode, boolean result) {
            if(result) {
                setUpMap(map);
            } else {
                ToastUtils.showToast(getContext(), "Map is not available.");
            }
        }
    }

    /**
     * Linear scan over the keys that returns null when the id is absent; it reads the registry
     * directly, so it only sees markers whose posted add has already run.
     */
    public Marker getMarkerById(int id) {
        Marker marker = null;

        for(int i = 0; i < markers.size(); ++i) {
            int key = markers.keyAt(i);
            if(key == id) {
                marker = markers.valueAt(i);
                break;
            }
        }

        return marker;
    }

    /**
     * Finds the first entry, in ascending id order, whose marker equals the argument, and returns
     * -1 when none does.
     */
    public int getIdByMarker(Marker marker) {
        int id = -1;

        for(int i = 0; i < markers.size(); ++i) {
            Marker value = markers.valueAt(i);

            if(value.equals(marker)) {
                id = markers.keyAt(i);
                break;
            }
        }

        return id;
    }

    @Nullable
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Only stores the listener, replacing any earlier one; it does not fire if setUpMap has
     * already run.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapReadyCallback = callback;
    }

    /**
     * Reached only from CoarseLocationResultCallback after both location permissions were granted,
     * which is why the lint check is suppressed for setMyLocationEnabled.
     */
    @SuppressLint("MissingPermission")
    private void setUpMap(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setBuildingsEnabled(true);
        map.setIndoorEnabled(true);

        // With a start location the camera animates to it at zoomLevel; without one only the zoom
        // changes and the target stays put.
        if (myLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel));

            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)) {
                // This marker is not put in markers or myLocationMarker, so no command here
                // removes it.
                map.addMarker(new MarkerOptions().title(title).snippet(description).position(myLocation));
            }
        } else {
            map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }

        // The listener runs after the camera and marker setup, so it sees a fully set-up map.
        if (mapReadyCallback != null) {
            mapReadyCallback.onMapReady(map);
        }
    }

    @Override
    public void enableMapTypeControl(final boolean enabled) {
        // Posting runs the change on the UI thread after earlier posted commands; map is checked
        // when the Runnable runs, not when it is posted.
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    map.getUiSettings().setMapToolbarEnabled(enabled);
                }
            }
        });
    }

    @Override
    public void enableStreetViewControl(boolean enabled) {

    }

    @Override
    public void setDraggable(boolean enabled) {

    }

    @Override
    public void enableZoomControl(final boolean enabled) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    map.getUiSettings().setZoomControlsEnabled(enabled);
                }
            }
        });
    }

    @Override
    public void enableScrollWheel(boolean enabled) {

    }

    @Override
    public void enableScaleControl(boolean enabled) {

    }

    @Override
    public void enableSearch(boolean enabled) {

    }

    @Override
    public void setZoomLevel(final int zoom) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    // The zoom is clamped to 1..21, so 25 becomes 21 and 0 becomes 1; moveCamera
                    // jumps without animation.
                    map.moveCamera(CameraUpdateFactory.zoomTo(Math.max(1, Math.min(21, zoom))));
                }
            }
        });
    }

    @Override
    public void setMyLocation(final double latitude, final double longitude) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    myLocation = new LatLng(latitude, longitude);
                    if (myLocationMarker != null) {
                        myLocationMarker.remove();
                    }
                    myLocationMarker = map.addMarker(new MarkerOptions().position(myLocation));
                }
            }
        });
    }

    @Override
    public void unsetMyLocation() {
        if (myLocation != null) {
            myLocation = null;
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                }
            }
        });
    }

    @Override
    public void moveToMyLocation() {
        post(new Runnable() {
            @Override
            public void run() {
                // Animates to the stored location and keeps the current zoom; does nothing when no
                // location is set.
                if (map != null && myLocation != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
                }
            }
        });
    }

    @Override
    public void addInfoWindowToMyLocation(final String content, int width, final boolean autoOpen) {
        post(new Runnable() {
            @Override
            public void run() {
                if (myLocationMarker != null) {
                    myLocationMarker.setTitle(content);

                    if (autoOpen) {
                        myLocationMarker.showInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void showInfoWindowOnMyLocation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (myLocationMarker != null) {
                    myLocationMarker.showInfoWindow();
                }
            }
        });
    }

    @Override
    public void closeInfoWindowOnMyLocation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null && myLocationMarker != null) {
                    myLocationMarker.hideInfoWindow();
                }
            }
        });
    }

    @Override
    public void clearInfoWindowOnMyLocation() {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null && myLocationMarker != null) {
                    myLocationMarker.hideInfoWindow();
                }
            }
        });
    }

    @Override
    public void moveToLocation(final double lat, final double lng) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
                }
            }
        });
    }

    @Override
    public void addMarker(final int markerId, final double lat, final double lng) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker)));
                    markers.put(markerId, marker);
                }
            }
        });
    }

    @Override
    public void addMarkerAtDelayed(final int markerId, final double lat, final double lng, long delayMilliSecond) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker)));
                    markers.put(markerId, marker);
                }
            }
        }, delayMilliSecond);
    }

    @Override
    public void clearMarker(final int markerId) {
        post(new Runnable() {
            @Override
            public void run() {
                Marker marker = markers.get(markerId);
                if (marker != null) {
                    marker.remove();
                    markers.remove(markerId);
                }
            }
        });
    }

    @Override
    public void clearMarkers() {
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < markers.size(); ++i) {
                    Marker marker = markers.valueAt(i);
                    if (marker != null) {
                        marker.remove();
                    }
                }

                // The registry is emptied after the loop so indexes stay valid while it iterates.
                markers.clear();
            }
        });
    }

    @Override
    public void sendMarkerToFront(final int markerId) {
        post(new Runnable() {
            @Override
            public void run() {
                Marker marker = markers.get(markerId);

                // Float.compare returns -1, 0 or 1, so this holds when the marker's z-index is at
                // most 0. With A at 1 and B at 0, sending B to front sets B to 1 and A to 0;
                // sending B again does nothing.
                if (marker != null && Float.compare(marker.getZIndex(), 0) < 1) {
                    for (int i = 0; i < markers.size(); ++i) {
                        Marker otherMarker = markers.valueAt(i);
                        if (otherMarker != null) {
                            otherMarker.setZIndex(otherMarker != marker ? 0 : 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void addInfoWindow(final int markerId, final String content, int width, final boolean autoOpen) {
        post(new Runnable() {
            @Override
            public void run() {
                Marker marker = markers.get(markerId);

                if (marker != null) {
                    marker.setTitle(content);

                    if (autoOpen) {
                        marker.showInfoWindow();
                    } else {
                        marker.hideInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void showInfoWindow(int markerId) {

    }

    @Override
    public void showAllInfoWindows() {
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < markers.size(); ++i) {
                    Marker marker = markers.valueAt(i);
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void closeInfoWindow(int markerId) {
        // Delegates to clearInfoWindow, so closing also blanks the title.
        clearInfoWindow(markerId);
    }

    @Override
    public void clearInfoWindow(final int markerId) {
        post(new Runnable() {
            @Override
            public void run() {
                Marker marker = markers.get(markerId);

                if (marker != null) {
                    // The title is blanked before hiding, so a later tap on the marker shows no
                    // old text.
                    marker.setTitle("");
                    marker.hideInfoWindow();
                }
            }
        });
    }

    @Override
    public void closeAllInfoWindows() {
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < markers.size(); ++i) {
                    Marker marker = markers.valueAt(i);
                    if (marker != null) {
                        marker.hideInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void clearAllInfoWindows() {
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < markers.size(); ++i) {
                    Marker marker = markers.valueAt(i);
                    if (marker != null) {
                        marker.setTitle("");
                        marker.hideInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void addCircle(double lat, double lng, float radius) {
        // Passing a null key makes addCircle register the circle under the id the map assigns.
        addCircle(null, lat, lng, radius);
    }

    @Override
    public void addCircle(final String key, final double lat, final double lng, final float kilometer) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    // One colour, parsed from #AARRGGBB form, is used for both fill and stroke.
                    int color = Color.parseColor("#8037bf8c");
                    Circle circle = map.addCircle(new CircleOptions()
                            .center(new LatLng(lat, lng))
                            .strokeWidth(4)
                            .radius(kilometer * 1000)
                            .fillColor(color)
                            .strokeColor(color));
                    // Circles are registered under the caller's key, or the id the map assigns
                    // when there is none; removeCircle looks them up by that same key.
                    circles.put(key != null ? key : circle.getId(), circle);
                }
            }
        });
    }

    @Override
    public void removeCircle(double lat, double lng) {

    }

    @Override
    public void removeCircle(final String id, double lat, double lng) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    Circle circle = circles.get(id);
                    if (circle != null) {
                        circle.remove();
                    }
                }
            }
        });
    }

    @Override
    public void clearAllCircles() {
        post(new Runnable() {
            @Override
            public void run() {
                // Every circle is removed from the map before the registry is emptied; nothing
                // changes while the map is null.
                if (map != null) {
                    for (Circle circle : circles.values()) {
                        circle.remove();
                    }

                    circles.clear();
                }
            }
        });
    }

    @Override
    public void getCenter(final ValueCallback<String> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null && callback != null) {
                    CameraPosition cameraPosition = map.getCameraPosition();
                    if(cameraPosition != null) {
                        LatLng target = cameraPosition.target;
                        // Formatted with a decimal point in every locale, e.g. "48.858400, 2.294500".
                        String result = String.format(Locale.US, "%f, %f", target.latitude, target.longitude);
                        callback.onReceiveValue(result);
                    }
                }
            }
        });
    }

    /**
     * Listener for when setUpMap has finished. It is separate from the Google Maps callback of the
     * same name, which the class implements by its full name.
     */
    public interface OnMapReadyCallback {
        void onMapReady(GoogleMap map);
    }

}
