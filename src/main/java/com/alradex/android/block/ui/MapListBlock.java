/*
 * Lays out a map and a slidable, swipe-refreshable item list inside one percent-based block. It
 * uses Google Maps when Utils reports it available and a web map otherwise, and forwards marker,
 * circle, info window and camera calls to whichever map became mapDelegate. Once the map reports
 * ready, location info is loaded for the backing data block. On success, a toolbar with address,
 * radius and list toggle and a find-places button are added, and a places query runs for the
 * stored center and radius. Camera and center callbacks feed previousCenter, which refreshPlaces
 * and the address lookup read, and a Play services client drives my-location tracking.
 */
package com.alradex.android.block.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.service.location.LocationInfo;
import com.alradex.android.service.location.LocationInfoHelper;
import com.alradex.android.service.map.MapInterface;
import com.alradex.android.service.map.WebMapListener;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.DeviceUtils;
import com.alradex.android.util.GoogleUtils;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements both the Google Maps ready callback and the web map listener, but arrangeBlock
 * creates only one map. Only that map gets this object registered: getMapAsync for Google Maps,
 * setListener for the web map. The Play services callbacks come from the client built lazily in
 * getGoogleApiClient.
 */
public class MapListBlock extends PercentRelativeBlock implements GoogleMapsBlock.OnMapReadyCallback, MapInterface, WebMapListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final int TOP = 0;
    public static final int BOTTOM = 1;

    /**
     * updateCenterIfMoved ignores center reports within this distance in metres. For example, a
     * camera drift of 30 m leaves previousCenter unchanged, while a move of 51 m replaces it.
     */
    private static final float LOCATION_CHANGE_THRESHOLD_METERS = 50.0f;

    @Nullable
    private View locationToolbar;
    @Nullable
    private View findPlacesButton;

    /**
     * These are parallel arrays: radiusLabels[i] is the display text for radiusValues[i], in
     * kilometres. Both must stay the same length and sorted ascending, because addRadiusOption
     * inserts into both at one index and the picker maps its index back into radiusValues.
     */
    private String[] radiusLabels = {"300m", "500m", "1km", "2km", "3km"};
    private float[] radiusValues = {0.3f, 0.5f, 1.0f, 2.0f, 3.0f};

    private SparseArray<Marker> markers = new SparseArray<>();

    /**
     * Map defaults fill the whole block. The item list defaults to zero size, which makes
     * createListBlock hide the list container entirely.
     */
    private PercentLayoutHelper.PercentLayoutInfo mapLayoutInfo;
    private PercentLayoutHelper.PercentLayoutInfo itemListLayoutInfo;
    private int itemListBackgroundColor;
    /**
     * These map settings are read once in arrangeBlock and applied only when the map reports
     * ready, in onMapReady or onMapLoadFinished, not when the map is created.
     */
    private int zoomLevel;
    private boolean zoomControlEnabled;
    private boolean streetViewControlEnabled;
    private boolean mapTypeControlEnabled;
    private boolean dragEnabled;
    /**
     * Passed on to the adapter in setListBlockAdapter. TypedArray.getString returns null when the
     * attribute is absent, so either field may be null.
     */
    private String locationFieldName;
    private String titleFieldName;

    /**
     * Set only when a MapListBlockAdapter arrives through setListBlockAdapter. refreshPlaces calls
     * clear() on it, so a places refresh expects the adapter to be attached already.
     */
    private MapListBlockAdapter mapListAdapter;

    /**
     * Points to whichever map block arrangeBlock created. The forwarding methods at the end of the
     * class do nothing while it is null, and refreshPlaces returns early in that case.
     */
    private MapInterface mapDelegate;
    @Nullable
    private WebMapBlock webMapBlock;
    @Nullable
    private GoogleMapsBlock googleMapsBlock;
    /**
     * Set in onMapReady. isMapReady counts the Google map as ready only once this is non-null.
     */
    private GoogleMap googleMap;
    @Nullable
    private RecyclerBlock recyclerBlock;
    @Nullable
    private SwipeRefreshBlock swipeRefreshBlock;
    @Nullable
    private ImageButton locationButton;
    @Nullable
    private ImageButton backToMapButton;

    /**
     * True while the item list is slid up over the map, false while it is slid down.
     */
    private boolean listVisibleOnMap;
    /**
     * Set when the web map navigates back; data is reloaded once the map page has finished loading.
     */
    private boolean pendingReloadOnMapLoad;

    private OnMapReadyListener mapReadyListener;

    public interface OnMapReadyListener {
        void onMapReady();
    }

    /**
     * Non-null only after a successful location info load. It holds the search radius that
     * setRadius writes and refreshPlaces and showRadiusPicker read.
     */
    private LocationInfo locationInfo;
    /**
     * Created on the first center report and then moved in place only when a later report is
     * farther away than LOCATION_CHANGE_THRESHOLD_METERS.
     */
    private Location previousCenter;
    /**
     * Stops refreshPlaces from starting a second query while one is running. It is cleared on each
     * exit path of queryPlaces: success, error and missing data block. It is also cleared on each
     * failure branch of the center callback in refreshPlaces.
     */
    private boolean placesQueryInProgress;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * True after listenLocationUpdates succeeds and false after stopLocationUpdates. Both
     * my-location click handlers use it to choose between starting and stopping.
     */
    private boolean locationTrackingActive;

    /**
     * Handles the results of the Google Play services resolution (160) and the location settings
     * request (161).
     */
    private final AlradexBaseActivity.OnActivityResultListener locationResultListener = new AlradexBaseActivity.OnActivityResultListener() {
        @Override
        public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
            // Starts as handled. Only the default branch returns false, for request codes this
            // listener does not own.
            boolean handled = true;

            switch (requestCode) {
                case ActivityConstants.RequestCode.REQUEST_CHECK_GOOGLE_API_AVAILABILITY:
                    if (resultCode == Activity.RESULT_OK) {
                        GoogleApiClient client = getGoogleApiClient();
                        // Calling connect only when the client is neither connected nor connecting
                        // avoids a second connect on a client that is already in progress.
                        if (!client.isConnecting() && !client.isConnected()) {
                            client.connect();
                        }
                    } else {
                        ToastUtils.showToast(activity, R.string.google_play_service_required);
                    }
                    break;
                case ActivityConstants.RequestCode.REQUEST_LOCATION_RESOLUTION_REQUIRED:
                    // Result codes other than OK and CANCELED leave the tracking state as it was.
                    if (resultCode == Activity.RESULT_OK) {
                        startLocationUpdates();
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        ToastUtils.showToast(activity, R.string.instruction_use_my_location);
                        // Besides clearing the flag and removing updates, stopLocationUpdates also
                        // unregisters this listener from the activity.
                        stopLocationUpdates();
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    };

    /**
     * Values of 1 km and above print in kilometres with one decimal; smaller values are converted
     * to whole metres. For example, 2.0f gives "2.0km" and 0.5f gives "500m". The default locale
     * is used, so the decimal separator can be a comma, as in "2,0km".
     */
    private static String formatRadius(float radius) {
        // Float.compare(...) > -1 means radius >= 1.0f.
        return (Float.compare(radius, 1.0f) > -1)
                ? String.format(Locale.getDefault(), "%.1fkm", radius)
                : String.format(Locale.getDefault(), "%.0fm", radius * 1000);
    }

    public MapListBlock(Context context) {
        this(context, null);
    }

    public MapListBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapListBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the styled attributes, then adds children in a fixed order: map first, list second,
     * back button last. Later children draw above earlier ones, so the list appears over the map.
     */
    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super.arrangeBlock(context, attrs, defStyleAttr);

        // A defStyleRes of 0 means only the theme and defStyleAttr supply defaults beyond the XML
        // attributes.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MapListBlock, defStyleAttr, 0);
        zoomLevel = ta.getInteger(R.styleable.MapListBlock_block_mapZoomLevel, 14);
        locationFieldName = ta.getString(R.styleable.MapListBlock_block_locationFieldName);
        titleFieldName = ta.getString(R.styleable.MapListBlock_block_titleFieldName);
        zoomControlEnabled = ta.getBoolean(R.styleable.MapListBlock_block_mapZoomControlEnabled, true);
        streetViewControlEnabled = ta.getBoolean(R.styleable.MapListBlock_block_mapStreetViewControlEnabled, true);
        mapTypeControlEnabled = ta.getBoolean(R.styleable.MapListBlock_block_mapTypeControlEnabled, true);
        dragEnabled = ta.getBoolean(R.styleable.MapListBlock_block_mapDragEnabled, true);

        mapLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
        // With base and pbase both 1, getFraction returns the raw fraction, so an attribute of 50%
        // yields 0.5f.
        mapLayoutInfo.leftMarginPercent = ta.getFraction(R.styleable.MapListBlock_block_mapMarginLeftPercent, 1, 1, 0f);
        mapLayoutInfo.topMarginPercent = ta.getFraction(R.styleable.MapListBlock_block_mapMarginTopPercent, 1, 1, 0f);
        mapLayoutInfo.widthPercent = ta.getFraction(R.styleable.MapListBlock_block_mapWidthPercent, 1, 1, 1f);
        mapLayoutInfo.heightPercent = ta.getFraction(R.styleable.MapListBlock_block_mapHeightPercent, 1, 1, 1f);

        itemListLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
        itemListLayoutInfo.leftMarginPercent = ta.getFraction(R.styleable.MapListBlock_block_itemListMarginLeftPercent, 1, 1, 0);
        itemListLayoutInfo.topMarginPercent = ta.getFraction(R.styleable.MapListBlock_block_itemListMarginTopPercent, 1, 1, 0);
        itemListLayoutInfo.widthPercent = ta.getFraction(R.styleable.MapListBlock_block_itemListWidthPercent, 1, 1, 0);
        itemListLayoutInfo.heightPercent = ta.getFraction(R.styleable.MapListBlock_block_itemListHeightPercent, 1, 1, 0);

        // If no list color is given, the theme's windowBackground color is used.
        itemListBackgroundColor = ta.getColor(R.styleable.MapListBlock_block_itemListBackgroundColor, Utils.getAttrColor(context, android.R.attr.windowBackground));

        // Must come after the last read; the TypedArray cannot be used once recycled.
        ta.recycle();

        // add the map (google maps if available, web map otherwise), then the list
        boolean googleMapsAvailable = Utils.isGoogleMapsAvailable(context);
        // The map type is fixed here. Later code calls Utils.isGoogleMapsAvailable again instead
        // of checking which map block exists, so both checks must agree.
        if (googleMapsAvailable) {
            addGoogleMaps();
        } else {
            addWebMap();
        }

        addListBlock(attrs, defStyleAttr);
        // The back button exists only with the web map, where goBack navigates the web map's
        // history. showBackToMapButton and hideBackToMapButton dereference it without a null
        // check, and only web map callbacks call them.
        if (!googleMapsAvailable) addBackToMapButton();
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Lets children such as the translated list and the floating buttons draw outside their
        // own bounds instead of being clipped.
        setClipChildren(false);
    }

    @Override
    public boolean isListSupportedBlock() {
        return true;
    }

    /**
     * Adapters of any other type are ignored, leaving mapListAdapter unchanged. The adapter
     * receives the field names and the RecyclerBlock created in arrangeBlock, so this must run
     * after arrangeBlock.
     */
    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        if (adapter instanceof MapListBlockAdapter) {
            mapListAdapter = (MapListBlockAdapter) adapter;
            mapListAdapter.setLocationFieldName(locationFieldName);
            mapListAdapter.setTitleFieldName(titleFieldName);
            mapListAdapter.setUiBlock(this);
            mapListAdapter.attachRecyclerBlock(recyclerBlock);
        }
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        // Messages arriving while the activity is finishing are dropped. Otherwise the handler
        // runs on the UI thread, immediately if the caller is already on it, because it starts
        // activities and touches views.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new ListMessageHandler(message));
        }
    }

    public void resetListScrollListener() {
        if (recyclerBlock != null) {
            recyclerBlock.resetScrollListener();
        }
    }

    /**
     * ArrayUtils.indexOf compares floats exactly and returns -1 when no entry matches.
     */
    private int indexOfRadius(float radius) {
        return ArrayUtils.indexOf(radiusValues, radius);
    }

    /**
     * Inserts a radius before the first larger value so both arrays stay sorted, and stops at an
     * equal value so no duplicate is added. For example, 0.8f passes 0.3 and 0.5, finds 1.0 at
     * index 2, and inserts 0.8 with the label "800m" at index 2.
     */
    private void addRadiusOption(float radius) {
        for (int i = 0; i < radiusValues.length; i++) {
            if (radius == radiusValues[i]) break;
            if (radius < radiusValues[i]) {
                // ArrayUtils.add returns new arrays, so both fields are reassigned.
                // showRadiusPicker reads the fields each time it opens, so it sees the added
                // entry.
                radiusValues = ArrayUtils.add(radiusValues, i, radius);
                radiusLabels = ArrayUtils.add(radiusLabels, i, formatRadius(radius));
                break;
            }
        }
    }

    /**
     * Add the location toolbar on the top of the map on which current address and radius at the
     * location are shown.
     * <P>
     *     Once the toolbar is laid out its view height is exact and calculated.
     * </P>
     *
     * @param locationInfo  Location info returned if successful.
     */
    private void addLocationToolbar(final LocationInfo locationInfo) {
        locationToolbar = createLocationToolbar(locationInfo);
        addView(locationToolbar);

        // The listener removes itself on the first layout that gives a non-zero height.
        // updateListHeight therefore runs once, with the toolbar's real measured height.
        locationToolbar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (locationToolbar.getMeasuredHeight() > 0) {
                    locationToolbar.removeOnLayoutChangeListener(this);

                    updateListHeight();
                }
            }
        });
    }

    /**
     * Builds a bar 50 dp tall: an address text that takes the remaining width, then a 60 dp radius
     * button and a 60 dp list toggle. setRadius, lookUpAddress and the slide listeners find these
     * children later by the ids set here.
     */
    private View createLocationToolbar(final LocationInfo locationInfo) {
        Context context = getContext();

        LinearLayout locationToolbar = new LinearLayout(context);
        locationToolbar.setId(R.id.location_toolbar);
        locationToolbar.setLayoutParams(new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dipToPixels(context, 50)));
        locationToolbar.setBackgroundColor(Color.TRANSPARENT);

        // location button
        if (!Utils.isGoogleMapsAvailable(context) && locationButton == null) {
            addLocationButton(true);
        }

        // Zero width with weight 1 makes the address text fill whatever width the two fixed 60 dp
        // buttons leave.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;

        int padding = DeviceUtils.dipToPixels(context, 10);

        TextView address = new TextView(context);
        address.setId(R.id.address);
        address.setLayoutParams(layoutParams);
        address.setBackgroundColor(Color.parseColor("#484848"));
        address.setTextColor(Color.WHITE);
        address.setGravity(Gravity.CENTER_VERTICAL);
        address.setText(R.string.searching_address);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        address.setMaxLines(2);
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setPadding(padding, 0, padding, 0);
        locationToolbar.addView(address);

        AppCompatButton radius = new AppCompatButton(context);
        radius.setId(R.id.radius);
        radius.setBackgroundColor(Color.parseColor("#34b685"));
        radius.setTextColor(Color.WHITE);
        radius.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(context, 60), ViewGroup.LayoutParams.MATCH_PARENT));
        radius.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radius picker opens only when location info is loaded and allows user
                // settings. The field is named through MapListBlock.this because the method
                // parameter of the same name shadows it.
                if (MapListBlock.this.locationInfo != null && MapListBlock.this.locationInfo.allowUserSettings()) {
                    showRadiusPicker();
                }
            }
        });
        locationToolbar.addView(radius);

        final ImageButton toggleButton = new ImageButton(context);
        toggleButton.setId(R.id.visible_location_toolbar);
        toggleButton.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(context, 60), ViewGroup.LayoutParams.MATCH_PARENT));
        toggleButton.setImageResource(R.drawable.ic_location_toolbar_toggle_list);
        toggleButton.setBackgroundColor(Color.parseColor("#e39108"));
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButton.setImageResource(listVisibleOnMap ? R.drawable.ic_location_toolbar_toggle_map : R.drawable.ic_location_toolbar_toggle_list);
                // toggleListPosition picks the direction from listVisibleOnMap. The slide
                // animations update that flag only when they end, so a second tap during an
                // animation sees the old state.
                toggleListPosition(true);
            }
        });
        locationToolbar.addView(toggleButton);

        return locationToolbar;
    }

    /**
     * Picker positions 0..n-1 index radiusLabels for display and radiusValues on OK. The starting
     * position is the index of the current radius. Cancel leaves the radius unchanged.
     */
    private void showRadiusPicker() {
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(radiusLabels.length - 1);
        picker.setDisplayedValues(radiusLabels);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // soft keyboard does not open and values can only be scrolled.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Depends on locationInfo being non-null, which the radius button's click check ensures
        // before calling.
        picker.setValue(indexOfRadius(locationInfo.getRadius()));

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.radius_dialog_title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isInit true makes setRadius refresh places even when the same radius is
                        // picked again.
                        setRadius(radiusValues[picker.getValue()], true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toggleListPosition(boolean animated) {
        // Does nothing if the list container was never created.
        if (swipeRefreshBlock != null) {
            if (listVisibleOnMap) {
                slideListToBottom(animated);
            } else {
                slideListToMap(animated);
            }
        }
    }

    /**
     * Moves the list back to its laid-out position, keeping it below the toolbar. For example,
     * with a block 1000 px tall, list height 40% and toolbar 150 px: listHeight is 400, the
     * animated duration is 80 ms, and translationY is max(400 - 850, 0) = 0. With list height 90%,
     * translationY is 900 - 850 = 50 px, pushing the list down by the toolbar overlap.
     */
    private void slideListToMap(boolean animated) {
        int blockHeight = getMeasuredHeight();
        // Float.compare(...) < 1 means the height is zero or less, so the block has not been
        // measured yet and the screen height is used as an estimate.
        if (Float.compare(blockHeight, 0f) < 1) {
            blockHeight = DeviceUtils.screenHeightInPixels(getContext());
        }

        int listHeight = (int) (blockHeight * itemListLayoutInfo.heightPercent);
        // Duration scales with distance at 0.2 ms per pixel. A non-animated call uses 0 ms, which
        // jumps straight to the end state but still fires the listener.
        long duration = animated ? (long) (listHeight * 0.2f) : 0;
        int toolbarHeight = (locationToolbar != null) ? locationToolbar.getMeasuredHeight() : 0;
        long translationY = Math.max(listHeight - (blockHeight - toolbarHeight), 0);

        if (AlradexLog.DEBUG)
            AlradexLog.d("MapListBlock height: %s, translation y: %s, duration: %s", blockHeight, translationY, duration);

        swipeRefreshBlock.animate()
                .translationY(translationY)
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The floating buttons are hidden as the list starts sliding so they are
                        // not left on top of it.
                        hideLocationButton();
                        hideFindPlacesButton();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listVisibleOnMap = true;
                        if (locationToolbar != null) {
                            ImageButton btn = locationToolbar.findViewById(R.id.visible_location_toolbar);
                            btn.setImageResource(R.drawable.ic_location_toolbar_toggle_map);
                        }
                    }
                });
    }

    /**
     * Shifts the list down by its own height, out of its laid-out area. For example, a block 1000
     * px tall with list height 40% gives a translation of 400 px and, when animated, 80 ms. The
     * buttons reappear only after the slide ends.
     */
    private void slideListToBottom(boolean animated) {
        int blockHeight = getMeasuredHeight();
        if (Float.compare(blockHeight, 0f) < 1) {
            blockHeight = DeviceUtils.screenHeightInPixels(getContext());
        }

        int itemListTranslationY = (int) (blockHeight * itemListLayoutInfo.heightPercent);
        long duration = animated ? (long) (itemListTranslationY * 0.2f) : 0;

        if (AlradexLog.DEBUG)
            AlradexLog.d("MapListBlock height: %s, translation y: %s, duration: %s", blockHeight, itemListTranslationY, duration);

        swipeRefreshBlock.animate()
                .translationY(itemListTranslationY)
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listVisibleOnMap = false;
                        showLocationButton();
                        showFindPlacesButton();
                        if (locationToolbar != null) {
                            ImageButton btn = locationToolbar.findViewById(R.id.visible_location_toolbar);
                            btn.setImageResource(R.drawable.ic_location_toolbar_toggle_list);
                        }
                    }
                });
    }

    private void addWebMap() {
        webMapBlock = createWebMapBlock();
        // From here on, every forwarded map call goes to the web map.
        mapDelegate = webMapBlock;
        addView(webMapBlock);
    }

    private WebMapBlock createWebMapBlock() {
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The web map is placed below the toolbar id. Both map kinds share the map_in_list id,
        // which the location button aligns to.
        params.addRule(RelativeLayout.BELOW, R.id.location_toolbar);
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = params.getPercentLayoutInfo();
        percentLayoutInfo.leftMarginPercent = mapLayoutInfo.leftMarginPercent;
        percentLayoutInfo.topMarginPercent = mapLayoutInfo.topMarginPercent;
        percentLayoutInfo.widthPercent = mapLayoutInfo.widthPercent;
        percentLayoutInfo.heightPercent = mapLayoutInfo.heightPercent;

        WebMapBlock map = new WebMapBlock(getContext());
        map.setId(R.id.map_in_list);
        map.setLayoutParams(params);
        map.setListener(this, false);
        return map;
    }

    private void addGoogleMaps() {
        googleMapsBlock = createGoogleMapsBlock();
        mapDelegate = googleMapsBlock;
        addView(googleMapsBlock);
    }

    private GoogleMapsBlock createGoogleMapsBlock() {
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = params.getPercentLayoutInfo();
        percentLayoutInfo.leftMarginPercent = mapLayoutInfo.leftMarginPercent;
        percentLayoutInfo.topMarginPercent = mapLayoutInfo.topMarginPercent;
        percentLayoutInfo.widthPercent = mapLayoutInfo.widthPercent;
        percentLayoutInfo.heightPercent = mapLayoutInfo.heightPercent;

        GoogleMapsBlock map = new GoogleMapsBlock(getContext());
        map.setId(R.id.map_in_list);
        map.setLayoutParams(params);
        // onMapReady runs asynchronously once the Google map is available; until then googleMap
        // stays null.
        map.getMapAsync(this);
        return map;
    }

    /**
     * Update item list as well as map height since location toolbar height is determined after it
     * is laid out.
     */
    private void updateListHeight() {
        int toolbarHeight = locationToolbar.getMeasuredHeight();

        if (webMapBlock != null) {
            webMapBlock.setPadding(0, toolbarHeight, 0, 0);
        } else if (googleMapsBlock != null) {
            // apply padding to map
            googleMapsBlock.setPadding(0, toolbarHeight, 0, 0);
        }

        float toolbarHeightPercent = (float) toolbarHeight / getMeasuredHeight();

        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) swipeRefreshBlock.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
        info.heightPercent = Math.min(1.0f - toolbarHeightPercent, info.heightPercent);

        if (AlradexLog.DEBUG)
            AlradexLog.d("location toolbar's measured height is %s. item list height is now %s", toolbarHeight, info.heightPercent);
    }

    /**
     * RecyclerBlock is added inside SwipeRefreshBlock.
     */
    private void addListBlock(AttributeSet attrs, int defStyleAttr) {
        addView(createListBlock(attrs, defStyleAttr));
    }

    private View createListBlock(AttributeSet attrs, int defStyleAttr) {
        // The RecyclerBlock gets a fresh UI block id and this block as its dependency.
        // getDataBlock falls back to that dependency when no data block is registered for the
        // recycler itself.
        recyclerBlock = new RecyclerBlock(getContext(), attrs, defStyleAttr);
        recyclerBlock.blockId = UiBlockHelper.generateUiBlockId();
        recyclerBlock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerBlock.setDependency(this);

        ListBlockContainer listContainer = new ListBlockContainer(getContext());
        listContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listContainer.addView(recyclerBlock);

        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = params.getPercentLayoutInfo();
        percentLayoutInfo.leftMarginPercent = itemListLayoutInfo.leftMarginPercent;
        percentLayoutInfo.topMarginPercent = itemListLayoutInfo.topMarginPercent;
        percentLayoutInfo.widthPercent = itemListLayoutInfo.widthPercent;
        percentLayoutInfo.heightPercent = itemListLayoutInfo.heightPercent;

        swipeRefreshBlock = new SwipeRefreshBlock(getContext());
        swipeRefreshBlock.setBackgroundColor(itemListBackgroundColor);
        swipeRefreshBlock.setId(R.id.list);
        swipeRefreshBlock.setLayoutParams(params);
        swipeRefreshBlock.addView(listContainer);
        // A list height percent of zero or less, which is the attribute default, hides the list
        // container entirely.
        swipeRefreshBlock.setVisibility((Float.compare(percentLayoutInfo.heightPercent, 0f) < 1) ? GONE : VISIBLE);
        RecyclerView.LayoutManager layoutManager = recyclerBlock.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            // Pull-to-refresh is enabled only for vertical linear lists. Other layout managers
            // leave the refresh block's enabled state unchanged.
            swipeRefreshBlock.setEnabled(((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL);
        }

        // start with the item list slid down
        slideListToBottom(false);

        return swipeRefreshBlock;
    }

    /**
     * Add a separator view at the edge of the item list where it overlaps the map.
     * Call this after both map and item list is added to this view.
     */
    private void addSeparatorView() {
        RectF mapRectF = new RectF(mapLayoutInfo.leftMarginPercent, mapLayoutInfo.topMarginPercent, mapLayoutInfo.widthPercent + mapLayoutInfo.leftMarginPercent, mapLayoutInfo.heightPercent + mapLayoutInfo.topMarginPercent);
        RectF listRectF = new RectF(itemListLayoutInfo.leftMarginPercent, itemListLayoutInfo.topMarginPercent, itemListLayoutInfo.widthPercent + itemListLayoutInfo.leftMarginPercent, itemListLayoutInfo.topMarginPercent + itemListLayoutInfo.topMarginPercent);
        if (RectF.intersects(mapRectF, listRectF)) {
            boolean listContainsBottom = Float.compare(listRectF.bottom, 1.0f) >= 0;
            boolean listContainsTop = Float.compare(listRectF.top, 0.0f) <= 0;
            int anchor = -1;
            if (listContainsBottom && !listContainsTop) {
                anchor = RelativeLayout.ALIGN_TOP;
            } else if (!listContainsBottom && listContainsTop) {
                anchor = RelativeLayout.ALIGN_BOTTOM;
            }
            if (anchor > -1) {
                PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(10, 10);
                params.addRule(anchor, R.id.list);

                View separatorView = new View(getContext());
                separatorView.setLayoutParams(params);
                separatorView.setBackgroundColor(Color.WHITE);
                addView(separatorView);
            }
        }
    }

    private void addLocationButton(boolean atMapBottom) {
        locationButton = createLocationButton(atMapBottom);
        addView(locationButton);
    }

    private FloatingActionButton createLocationButton(boolean atMapBottom) {
        Context context = getContext();

        FloatingActionButton myLocationButton = (FloatingActionButton) LayoutInflater.from(context).inflate(R.layout.map_list_block_location_button, this, false);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result listener is registered before starting, so the outcome of any Play
                // services or location settings dialog comes back to locationResultListener.
                if (!locationTrackingActive) {
                    // handle the results of resolution and location settings requests
                    ((AlradexBaseActivity) getContext()).setOnActivityResultListener(locationResultListener);

                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }
            }
        });

        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(myLocationButton.getLayoutParams());
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.mapListBlockLocationMarginEnd);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.mapListBlockLocationMarginBottom);
        params.rightMargin = params.leftMargin;

        // Example: if 40 dp is 120 px on a 2000 px screen, the threshold is 0.06. The button
        // aligns to the map's bottom when atMapBottom is set or the list's top is less than 6%
        // below the map's top. Otherwise, with the map at 0 and full height and the list top at
        // 0.6, the distance of 0.6 is not below half the map height. The button then goes above
        // the list at 0.6 - 0.06 - topMargin/2000.
        float height = DeviceUtils.screenHeightInPixels(context);
        // threshold to determine if my location button can locate at the bottom boundary of the map view
        float bottomGapThreshold = DeviceUtils.dipToPixels(context, 40) / height;
        float bottomGap = itemListLayoutInfo.topMarginPercent - mapLayoutInfo.topMarginPercent;
        if (atMapBottom || bottomGap < bottomGapThreshold) {
            params.bottomMargin = params.topMargin;
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.map_in_list);
        } else {
            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = params.getPercentLayoutInfo();
            float distance = (itemListLayoutInfo.topMarginPercent - mapLayoutInfo.topMarginPercent);
            if (distance < mapLayoutInfo.heightPercent / 2.0f) {
                // below the item list
                percentLayoutInfo.topMarginPercent = itemListLayoutInfo.topMarginPercent + itemListLayoutInfo.heightPercent + params.topMargin / height;
            } else {
                // above the item list
                percentLayoutInfo.topMarginPercent = itemListLayoutInfo.topMarginPercent - bottomGapThreshold - params.topMargin / height;
            }
        }
        // ALIGN_PARENT_START requires API 17, so older releases align to the left instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        myLocationButton.setId(R.id.my_location);
        myLocationButton.setLayoutParams(params);
        return myLocationButton;
    }

    private void addBackToMapButton() {
        backToMapButton = createBackToMapButton();
        addView(backToMapButton);
    }

    private ImageButton createBackToMapButton() {
        ImageButton button = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.map_list_block_back_to_map_button, this, false);
        // The back button starts hidden; onPageChanged fades it in when the web map leaves its map
        // page.
        button.setVisibility(GONE);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(button.getLayoutParams());
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.mapListBlockBackToMapMarginEnd);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.mapListBlockBackToMapMarginTop);

        button.setLayoutParams(params);
        return button;
    }

    /**
     * Looks up the data block for the recycler first, then for the recycler's dependency, which
     * createListBlock sets to this block. Returns null when neither is registered, and the callers
     * then skip their work.
     */
    @Nullable
    private DataBlock getDataBlock() {
        DataBlock dataBlock = blockManager.findDataBlockForUiBlock(recyclerBlock);
        if (dataBlock == null) {
            UiBlock uiBlock = recyclerBlock.getDependency();
            if (uiBlock != null) {
                dataBlock = blockManager.findDataBlockForUiBlock(uiBlock);
            }
        }
        return dataBlock;
    }

    private void loadLocationInfo() {
        loadLocationInfo(null);
    }

    /**
     * Prepare map pins if successfully loaded.
     *
     * @param callback  An object to be notified when location information has been loaded.
     */
    private void loadLocationInfo(@Nullable final LocationInfoCallback callback) {
        // Without a data block nothing is loaded, and any callback passed in is never invoked.
        DataBlock dataBlock = getDataBlock();
        if (dataBlock != null) {
            LocationInfoHelper.get(getContext(), dataBlock.getBlockId(), dataBlock.getPipelineId(), new LocationInfoHelper.LocationInfoCallback() {
                @Override
                public void onResult(int statusCode, @Nullable String message, @Nullable LocationInfo info) {
                    if (AlradexLog.DEBUG) AlradexLog.d("status: %s, location info: %s", statusCode, info);

                    // Success needs both status 200 and a non-null info; every other combination
                    // takes the fallback branch.
                    if (statusCode == 200 && info != null) {
                        LatLng defaultLocation = info.getDefaultLocation();
                        if (defaultLocation != null) {
                            mapDelegate.moveToLocation(defaultLocation.latitude, defaultLocation.longitude);
                        }

                        // The loaded radius is added to the options before setRadius so the picker
                        // can find its index.
                        addRadiusOption(info.getRadius());

                        // Stored before setRadius and the toolbar are set up, because setRadius
                        // reads and writes locationInfo's radius. The toolbar and the find-places
                        // button are created only once; later loads reuse them.
                        setLocationBasedSortInfo(info);
                        if (locationToolbar == null) addLocationToolbar(info);
                        if (findPlacesButton == null) addFindPlacesButton();
                        // isInit true forces the first places query even though the radius has not
                        // changed.
                        setRadius(info.getRadius(), true);
                    } else {
                        // On failure, the web map gets a location button placed by the percent
                        // rules. Location info is cleared and the list slides over the map so the
                        // items stay visible.
                        if (!Utils.isGoogleMapsAvailable(getContext()) && locationButton == null) addLocationButton(false);

                        setLocationBasedSortInfo(null);
                        slideListToMap(true);
                    }

                    // The callback runs on success and on failure; info is null whenever the
                    // status or body was unusable.
                    if (callback != null) {
                        callback.onLocationInfoLoaded(info);
                    }
                }
            });
        }
    }

    /**
     * Does nothing until the toolbar exists. Example: old radius 0.5 and new 1.0 sets the label
     * "1.0km" and refreshes places. Picking 0.5 again with isInit false only resets the label.
     */
    private void setRadius(float rad, boolean isInit) {
        if (locationToolbar != null) {
            String r = formatRadius(rad);
            ((AppCompatButton) locationToolbar.findViewById(R.id.radius)).setText(r);

            // keep old radius
            float oldRad = locationInfo.getRadius();

            // update new radius
            locationInfo.setRadius(rad);

            if (isInit || Float.compare(oldRad, rad) != 0) {
                refreshPlaces(false);
            }
        }
    }

    /**
     * Keep the location info class until this data is updated.
     *
     * @param locationInfo  Location info class.
     */
    private void setLocationBasedSortInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    /**
     * @return  True if location info has been loaded for this block.
     */
    public boolean isLocationBasedSortEnabled() {
        return locationInfo != null;
    }

    private void addFindPlacesButton() {
        findPlacesButton = createFindPlacesButton();
        addView(findPlacesButton);
    }

    private Button createFindPlacesButton() {
        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered at the bottom of this block. A click calls refreshPlaces(false), which reuses
        // the stored center when there is one instead of asking the map.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.mapListBlockLocationMarginBottom);

        Context context = getContext();
        Button btn = new Button(context);
        btn.setLayoutParams(params);
        btn.setText(R.string.find_places_here);
        btn.setTextColor(Color.parseColor("#111111"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setBackgroundResource(R.drawable.bg_map_find_places);
        btn.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_find_places, null), null, null, null);
        btn.setCompoundDrawablePadding(DeviceUtils.dipToPixels(getContext(), 8));
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPlaces(false);
            }
        });

        int horizontalPaddingPx = DeviceUtils.dipToPixels(context, 24);
        btn.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0);

        return btn;
    }

    /**
     * Query places around the given point within the radius and draw the search circle.
     */
    private void queryPlaces(double latitude, double longitude, final float radius) {
        // clear old markers
        mapDelegate.clearMarkers();

        DataBlock dataBlock = getDataBlock();
        if (dataBlock != null) {
            // Resets the network request state before the page size and query strings below are
            // applied.
            dataBlock.resetNetworkRequestInfo();

            // a fixed locale keeps '.' as the decimal separator so that ',' only separates the values
            final String point = String.format(Locale.US, "%f,%f", latitude, longitude);

            NetworkRequestInfo requestInfo = dataBlock.getNetworkRequestInfo();
            // Only the first page of up to 50 places is requested (the reset above set page 1).
            // The radius is sent in the same kilometre units as radiusValues.
            requestInfo.setPageSize(50);
            requestInfo.putQueryString("point", point);
            requestInfo.putQueryString("radius", Float.toString(radius));

            dataBlock.query(DataBlockHelper.getQueryType(dataBlock), new NetworkRequest.NetworkRequestListener() {
                @Override
                public void onResponse(int requestId, String url, Object response) {
                    // draw circle
                    String[] token = point.split(",");
                    // The circle is drawn only after a successful response, from the two
                    // coordinates parsed back out of the point string.
                    mapDelegate.addCircle(Double.valueOf(token[0]), Double.valueOf(token[1]), radius);

                    placesQueryInProgress = false;
                }

                @Override
                public void onErrorResponse(int requestId, String url, Exception error) {
                    placesQueryInProgress = false;

                    // The snackbar is anchored to the find-places button. Retry calls
                    // refreshPlaces(false), which reuses the stored center.
                    SnackbarUtils.showSnackbar(findPlacesButton, R.string.failed_to_get_places_on_current_location, Snackbar.LENGTH_LONG, R.string.ask_retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshPlaces(false);
                        }
                    });
                }
            });
        } else {
            placesQueryInProgress = false;
        }
    }

    private void refreshPlaces(final boolean force) {
        // The early returns happen before the flag is set, so a skipped call leaves any running
        // query untouched.
        if (placesQueryInProgress) return;    // query is already in progress. skip.

        if (mapDelegate == null) return;    // no place to get lat, lng. in other words, map is not ready

        placesQueryInProgress = true;

        // The list is emptied before new results arrive, even if the query later fails.
        mapListAdapter.clear();

        Location curCenter = getCurrentCenter();
        // With a stored center and no force, the query runs at once. Otherwise the map is asked
        // for its center asynchronously, and the query starts in the callback.
        if (!force && curCenter != null) {
            lookUpAddress(curCenter);
            // Reads the radius from locationInfo, so this path expects location info to be loaded.
            queryPlaces(curCenter.getLatitude(), curCenter.getLongitude(), locationInfo.getRadius());
        } else {
            mapDelegate.getCenter(new ValueCallback() {

                @Override
                public void onReceiveValue(Object value) {
                    handleCenter((String) value);
                }

                public void handleCenter(String center) {
                    if (TextUtils.isEmpty(center)) {
                        placesQueryInProgress = false;

                        SnackbarUtils.showSnackbar(findPlacesButton, R.string.failed_to_get_places_on_current_location, Snackbar.LENGTH_LONG, R.string.ask_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshPlaces(true);
                            }
                        });
                    } else {
                        // value follows '[latitude,longitude]' pattern.
                        String[] token = TextUtils.split(center.replaceAll("[^\\d.,-]", ""), ",");
                        if (token != null && token.length == 2) {
                            try {
                                double latitude = Double.valueOf(token[0]);
                                double longitude = Double.valueOf(token[1]);
                                // Updates the stored center only if it moved more than 50 m. The
                                // address lookup below may therefore use a center up to 50 m away,
                                // while the query uses these exact coordinates.
                                updateCenterIfMoved(latitude, longitude);

                                lookUpAddress(getCurrentCenter());
                                queryPlaces(latitude, longitude, locationInfo.getRadius());
                            } catch (NumberFormatException e) {
                                placesQueryInProgress = false;
                            }
                        } else {
                            placesQueryInProgress = false;
                        }
                    }
                }
            });
        }
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
    }

    /**
     * Check map delegate.
     * @return  True if a map is ready to use.
     */
    public boolean isMapReady() {
        return (Utils.isGoogleMapsAvailable(getContext()) && googleMap != null)
                || (webMapBlock != null && webMapBlock.isMapLoaded());
    }

    /**
     * Show item detail.
     *
     * @param id    Id of marker that corresponds to item result.
     */
    public void showDetailForPlaceItem(int id, double lat, double lng) {
        moveToLocation(lat, lng);
        showInfoWindow(id);
        sendMarkerToFront(id);

        AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
        MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(MessageType.SHOW_DATA_ITEM).uiBlock(MapListBlock.this).addArgument(String.valueOf(id)).build());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (!locationTrackingActive) {
                    // handle the results of resolution and location settings requests
                    ((AlradexBaseActivity) getContext()).setOnActivityResultListener(locationResultListener);

                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }

                // Returning true consumes the click, so Google Maps does not run its own move to
                // the my-location point.
                return true;
            }
        });

        // Set a listener for info window events.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
                // The marker's id comes from googleMapsBlock, so the info window opens the same
                // detail flow as a list item.
                MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(MessageType.SHOW_DATA_ITEM).uiBlock(MapListBlock.this).addArgument(String.valueOf(googleMapsBlock.getIdByMarker(marker))).build());
            }
        });
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                switch (reason) {
                    // Only user gestures stop tracking. Camera moves made by code, such as
                    // following location fixes in onLocationChanged, leave tracking on.
                    case REASON_GESTURE:
                        if (locationTrackingActive) stopLocationUpdates();
                        break;
                    default:
                        break;
                }
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng position = googleMap.getCameraPosition().target;
                // Each time the camera settles, its target is offered as the new center, subject
                // to the 50 m threshold.
                updateCenterIfMoved(position.latitude, position.longitude);
            }
        });
        googleMapsBlock.setZoomLevel(zoomLevel);
        googleMapsBlock.enableStreetViewControl(streetViewControlEnabled);
        googleMapsBlock.enableZoomControl(zoomControlEnabled);
        googleMapsBlock.enableMapTypeControl(mapTypeControlEnabled);
        googleMapsBlock.enableScaleControl(true);
        googleMapsBlock.setDraggable(dragEnabled);

        // listener
        if (mapReadyListener != null) {
            // The ready listener is called after the map settings are applied, and location info
            // loading starts afterwards.
            mapReadyListener.onMapReady();
        }

        loadLocationInfo();
    }

    //region WebMapListener implementation
    @Override
    public void onMapLoadStarted(WebMapBlock map) {
        // A new page is loading, so the back button is hidden until onPageChanged shows it again.
        hideBackToMapButton();
    }

    @Override
    public void onMapLoadFinished(WebMapBlock map) {
        // Skips the web map setup when Google Maps is available.
        if (!Utils.isGoogleMapsAvailable(getContext())) {
            webMapBlock.setZoomLevel(zoomLevel);
            webMapBlock.enableStreetViewControl(streetViewControlEnabled);
            webMapBlock.enableZoomControl(zoomControlEnabled);
            webMapBlock.enableMapTypeControl(mapTypeControlEnabled);
            webMapBlock.enableScaleControl(true);
            webMapBlock.setDraggable(dragEnabled);

            if (mapReadyListener != null) {
                mapReadyListener.onMapReady();
            }

            if (pendingReloadOnMapLoad) {
                // The flag is cleared before the message is sent, so each back navigation triggers
                // exactly one data reload.
                pendingReloadOnMapLoad = false;

                AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
                MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(MessageType.REQUEST_LOAD_DATA).uiBlock(MapListBlock.this).build());
            }

            loadLocationInfo(new LocationInfoCallback() {
                @Override
                public void onLocationInfoLoaded(@Nullable LocationInfo info) {
                    // The location button is shown once loading ends, whether or not location info
                    // was found.
                    showLocationButton();
                }
            });
        }
    }

    @Override
    public void onPageChanged(WebMapBlock map) {
        // When the web map moves to another page, the back button appears and the location button
        // is hidden.
        showBackToMapButton();
        hideLocationButton();
    }

    private void showLocationButton() {
        // isShown is false when the button or any ancestor is not visible. Cancelling first stops
        // a running hide animation from setting GONE after this fade-in. The start listener sets
        // alpha 0 and VISIBLE so the fade begins from transparent.
        if (locationButton != null && !locationButton.isShown()) {
            locationButton.animate().cancel();
            locationButton.animate()
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            locationButton.setAlpha(0.0f);
                            locationButton.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            locationButton.setAlpha(1.0f);
                        }
                    });
        }
    }

    private void hideLocationButton() {
        // Fades to transparent and then sets GONE, so the hidden button no longer takes touches.
        if (locationButton != null && locationButton.isShown()) {
            locationButton.animate().cancel();
            locationButton.animate()
                    .alpha(0.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            locationButton.setAlpha(0.0f);
                            locationButton.setVisibility(GONE);
                        }
                    });
        }
    }

    private void showFindPlacesButton() {
        if (findPlacesButton != null && !findPlacesButton.isShown()) {
            findPlacesButton.animate().cancel();
            findPlacesButton.animate()
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The alpha and visibility change is posted to the view's queue
                            // instead of being applied inside the animator callback.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    findPlacesButton.setAlpha(0.0f);
                                    findPlacesButton.setVisibility(VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findPlacesButton.setAlpha(1.0f);
                        }
                    })
                    .start();
        }
    }

    private void hideFindPlacesButton() {
        if (findPlacesButton != null && findPlacesButton.isShown()) {
            findPlacesButton.animate().cancel();
            findPlacesButton.animate()
                    .alpha(0.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    findPlacesButton.setAlpha(0.0f);
                                    findPlacesButton.setVisibility(GONE);
                                }
                            });
                        }
                    })
                    .start();
        }
    }

    private void showBackToMapButton() {
        // Dereferences backToMapButton directly; it is created in arrangeBlock only when Google
        // Maps is unavailable.
        if (!backToMapButton.isShown()) {
            backToMapButton.animate().cancel();
            backToMapButton.animate().alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            backToMapButton.setAlpha(0.0f);
                            backToMapButton.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            backToMapButton.setAlpha(1.0f);
                        }
                    })
                    .start();
        }
    }

    private void hideBackToMapButton() {
        if (backToMapButton.isShown()) {
            backToMapButton.animate().cancel();
            backToMapButton.animate()
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            backToMapButton.setAlpha(0.0f);
                            backToMapButton.setVisibility(GONE);
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onClickOnMap(WebMapBlock map, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("map clicked on %s, %s", latitude, longitude);
    }

    @Override
    public void onClickOnMyLocation(WebMapBlock map, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("my location clicked on %s, %s", latitude, longitude);
    }

    @Override
    public void onClickOnMarker(WebMapBlock map, int id, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("marker clicked on %s, %s", latitude, longitude);

        // Follows the same steps as showDetailForPlaceItem without moving the camera; only the web
        // map path acts here.
        if (webMapBlock != null) {
            webMapBlock.showInfoWindow(id);
            webMapBlock.sendMarkerToFront(id);

            AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(MessageType.SHOW_DATA_ITEM).uiBlock(MapListBlock.this).addArgument(String.valueOf(id)).build());
        }
    }

    @Override
    public void onMyLocationChanged(WebMapBlock map, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("location changed to %s, %s", latitude, longitude);
    }

    @Override
    public void onMarkerAdded(WebMapBlock map, int id, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("marker added on %s, %s", latitude, longitude);
    }
    //endregion

    private synchronized boolean updateCenterIfMoved(double latitude, double longitude) {
        boolean hasMoved = false;
        if (previousCenter != null) {
            float[] results = new float[1];
            Location.distanceBetween(previousCenter.getLatitude(), previousCenter.getLongitude(), latitude, longitude, results);
            if (results[0] > LOCATION_CHANGE_THRESHOLD_METERS) {
                previousCenter.setLatitude(latitude);
                previousCenter.setLongitude(longitude);
                hasMoved = true;
            }
        } else {
            // The provider string is only a label for this Location.
            previousCenter = new Location("previousLocation");
            previousCenter.setLatitude(latitude);
            previousCenter.setLongitude(longitude);
            hasMoved = true;
        }
        return hasMoved;
    }

    /**
     * Get the latest location if exists.
     *
     * @return  The last location that was updated by updateCenterIfMoved() method.
     */
    private Location getCurrentCenter() {
        return previousCenter;
    }

    @Override
    public void onCenterChanged(WebMapBlock map, double latitude, double longitude) {
        if (AlradexLog.DEBUG) AlradexLog.d("center updated to %s, %s", latitude, longitude);

        updateCenterIfMoved(latitude, longitude);
    }

    @Override
    public void onDrag(WebMapBlock map) {
        // Dragging the web map stops tracking only when the custom location button exists. post
        // runs stopLocationUpdates on the UI thread.
        if (locationButton != null && locationTrackingActive) {
            post(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            });
        }
    }

    @Override
    public void onStreetViewVisibleChanged(WebMapBlock map, boolean visible) {
        // The buttons come back after street view closes only while the list is slid down.
        if (visible) {
            hideFindPlacesButton();
            hideLocationButton();
        } else if (!listVisibleOnMap) {
            showFindPlacesButton();
            showLocationButton();
        }
    }

    @Override
    public void setMyLocation(double latitude, double longitude) {
        if (mapDelegate != null) mapDelegate.setMyLocation(latitude, longitude);
    }

    @Override
    public void unsetMyLocation() {
        if (mapDelegate != null) mapDelegate.unsetMyLocation();
    }

    @Override
    public void moveToMyLocation() {
        if (mapDelegate != null) mapDelegate.moveToMyLocation();
    }

    @Override
    public void addInfoWindowToMyLocation(String content, int maxWidth, boolean show) {
        if (mapDelegate != null) mapDelegate.addInfoWindowToMyLocation(content, maxWidth, show);
    }

    @Override
    public void showInfoWindowOnMyLocation() {
        if (mapDelegate != null) mapDelegate.showInfoWindowOnMyLocation();
    }

    @Override
    public void closeInfoWindowOnMyLocation() {
        if (mapDelegate != null) mapDelegate.closeInfoWindowOnMyLocation();
    }

    @Override
    public void clearInfoWindowOnMyLocation() {
        if (mapDelegate != null) mapDelegate.clearInfoWindowOnMyLocation();
    }

    @Override
    public void moveToLocation(double latitude, double longitude) {
        if (mapDelegate != null) mapDelegate.moveToLocation(latitude, longitude);
    }

    @Override
    public void enableMapTypeControl(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableMapTypeControl(enabled);
    }

    @Override
    public void enableZoomControl(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableZoomControl(enabled);
    }

    @Override
    public void enableStreetViewControl(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableStreetViewControl(enabled);
    }

    @Override
    public void setDraggable(boolean enabled) {
        if (mapDelegate != null) mapDelegate.setDraggable(enabled);
    }

    @Override
    public void enableScrollWheel(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableScrollWheel(enabled);
    }

    @Override
    public void enableScaleControl(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableScaleControl(enabled);
    }

    @Override
    public void enableSearch(boolean enabled) {
        if (mapDelegate != null) mapDelegate.enableSearch(enabled);
    }

    @Override
    public void clearMarkers() {
        if (mapDelegate != null) mapDelegate.clearMarkers();
    }

    @Override
    public void addMarker(int id, double latitude, double longitude) {
        if (mapDelegate != null) mapDelegate.addMarker(id, latitude, longitude);
    }

    @Override
    public void addMarkerAtDelayed(int id, double latitude, double longitude, long delay) {
        if (mapDelegate != null) mapDelegate.addMarkerAtDelayed(id, latitude, longitude, delay);
    }

    @Override
    public void clearMarker(int id) {
        if (mapDelegate != null) mapDelegate.clearMarker(id);
    }

    @Override
    public void sendMarkerToFront(int id) {
        if (mapDelegate != null) mapDelegate.sendMarkerToFront(id);
    }

    @Override
    public void showInfoWindow(int id) {
        if (mapDelegate != null) mapDelegate.showInfoWindow(id);
    }

    @Override
    public void getCenter(ValueCallback<String> callback){
        if (mapDelegate != null) mapDelegate.getCenter(callback);
    }

    @Override
    public void addInfoWindow(int id, String content, int maxWidth, boolean show) {
        if (mapDelegate != null) mapDelegate.addInfoWindow(id, content, maxWidth, show);
    }

    @Override
    public void showAllInfoWindows() {
        if (mapDelegate != null) mapDelegate.showAllInfoWindows();
    }

    @Override
    public void closeInfoWindow(int id) {
        if (mapDelegate != null) mapDelegate.closeInfoWindow(id);
    }

    @Override
    public void clearInfoWindow(int id) {
        if (mapDelegate != null) mapDelegate.clearInfoWindow(id);
    }

    @Override
    public void closeAllInfoWindows() {
        if (mapDelegate != null) mapDelegate.closeAllInfoWindows();
    }

    @Override
    public void clearAllInfoWindows() {
        if (mapDelegate != null) mapDelegate.clearAllInfoWindows();
    }

    @Override
    public void setZoomLevel(int level) {
        if (mapDelegate != null) mapDelegate.setZoomLevel(level);
    }

    @Override
    public void addCircle(double latitude, double longitude, float radius) {
        if (mapDelegate != null) mapDelegate.addCircle(latitude, longitude, radius);
    }

    @Override
    public void addCircle(String id, double latitude, double longitude, float radius) {
        if (mapDelegate != null) mapDelegate.addCircle(id, latitude, longitude, radius);
    }

    @Override
    public void removeCircle(double latitude, double longitude) {
        if (mapDelegate != null) mapDelegate.removeCircle(latitude, longitude);
    }

    @Override
    public void removeCircle(String id, double latitude, double longitude) {
        if (mapDelegate != null) mapDelegate.removeCircle(id, latitude, longitude);
    }

    @Override
    public void clearAllCircles() {
        if (mapDelegate != null) mapDelegate.clearAllCircles();
    }

    @Override
    public int getQueryType() {
        // Falls back to a page-load query type when no recycler exists.
        return (recyclerBlock != null) ? recyclerBlock.getQueryType() : NetworkRequest.QUERY_TYPE_LOAD_PAGE;
    }

    public boolean canGoBack() {
        // Only the web map keeps a navigation history; with Google Maps this is always false.
        return webMapBlock != null && webMapBlock.canGoBack();
    }

    public void goBack() {
        if (canGoBack()) {
            // The flag is set before navigating so onMapLoadFinished can see it and request a data
            // reload.
            pendingReloadOnMapLoad = true;

            // this will be looked up in onMapLoadFinished()
            webMapBlock.goBack();
        }
    }

    /**
     * These only connect and disconnect the shared client. Location updates start separately,
     * through startLocationUpdates.
     */
    public void startListeningMyLocation() {
        getGoogleApiClient().connect();
    }

    public void stopListeningMyLocation() {
        getGoogleApiClient().disconnect();
    }

    private void startLocationUpdates() {
        AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
        // Location updates are requested only when Play services pass the check. The flag is set
        // only when listenLocationUpdates reports success.
        if (GoogleUtils.checkGooglePlayServices(activity, null)) {
            if (GoogleUtils.listenLocationUpdates(activity, getGoogleApiClient(), getLocationRequest(), this)) {
                // take account of successful connection
                locationTrackingActive = true;

                if (!Utils.isGoogleMapsAvailable(activity)) {
                    // The tint marks the custom web map button as active. Google Maps draws its
                    // own button, so nothing is tinted there.
                    locationButton.setColorFilter(Utils.getAttrColor(getContext(), R.attr.colorControlActivated, ResourcesCompat.getColor(getResources(), R.color.accent, null)));
                }
            }
        }
    }

    private void stopLocationUpdates() {
        AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
        // Unregisters the result listener that was set before tracking started.
        activity.setOnActivityResultListener(null);

        locationTrackingActive = false;

        if (!Utils.isGoogleMapsAvailable(activity)) {
            locationButton.setColorFilter(Utils.getAttrColor(getContext(), R.attr.colorControlHighlight, ResourcesCompat.getColor(getResources(), R.color.accent_alpha26, null)));
        }

        // Updates are removed only from a connected client; the tracking flag and tint are cleared
        // either way.
        if (getGoogleApiClient().isConnected()) {
            GoogleUtils.removeLocationUpdates(getGoogleApiClient(), this);
        }
    }

    @NonNull
    private synchronized GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        return googleApiClient;
    }

    @NonNull
    protected synchronized LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);         // Update location every ten seconds
            locationRequest.setFastestInterval(5000);   // Able to handle location change every five seconds
        }
        return locationRequest;
    }

    //region ConnectionCallbacks implementation
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    //endregion

    //region OnConnectionFailedListener implementation
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    //endregion

    //region LocationListener implementation
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (webMapBlock != null) {
                webMapBlock.setMyLocation(location.getLatitude(), location.getLongitude());
                webMapBlock.moveToMyLocation();
            } else if (googleMapsBlock != null) {
                googleMapsBlock.moveToLocation(location.getLatitude(), location.getLongitude());
            }

            lookUpAddress(location);
        }
    }
    //endregion

    private void lookUpAddress(Location location) {
        if (locationToolbar != null) {
            final TextView address = locationToolbar.findViewById(R.id.address);
            if (address != null) {
                LookUpAddressTask task = new LookUpAddressTask(getContext(), String.format("%s,%s", location.getLatitude(), location.getLongitude()), new LookUpAddressTask.AddressLookUpCompleteListener() {
                    @Override
                    public void onLookUpComplete(@Nullable List<Address> addresses) {
                        Address ad = null;
                        if (addresses != null && !addresses.isEmpty()) {
                            ad = addresses.get(0);
                        }
                        if (ad != null) {
                            StringBuilder sb = new StringBuilder();
                            // getMaxAddressLineIndex returns -1 when there are no lines, so the
                            // loop is skipped and the text becomes empty. Otherwise the lines are
                            // joined with single spaces.
                            for (int i = 0; i <= ad.getMaxAddressLineIndex(); i++) {
                                sb.append(ad.getAddressLine(i));
                                if (i < ad.getMaxAddressLineIndex()) {
                                    sb.append(" ");
                                }
                            }
                            address.setText(sb.toString());
                        } else {
                            // With no result, the text goes back to the searching message.
                            address.setText(R.string.searching_address);
                        }
                    }
                });

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Handles data reload and item detail messages.
     */
    private class ListMessageHandler extends MessageHandler {
        private ListMessageHandler(Message message) {
            super(message);
        }

        /**
         * For the detail activity's request code, this always reports handled. Only RESULT_OK
         * sends REQUEST_LOAD_DATA, so the list reloads when the detail screen reports a change.
         */
        private final AlradexBaseActivity.OnActivityResultListener activityResultListener = new AlradexBaseActivity.OnActivityResultListener() {

            @Override
            public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                boolean handled = false;

                switch (requestCode) {
                    case ActivityConstants.RequestCode.REQUEST_SHOW_DATA:
                        if (resultCode == Activity.RESULT_OK) {
                            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(MessageType.REQUEST_LOAD_DATA).uiBlock(MapListBlock.this).build());
                        }
                        handled = true;
                        break;
                }

                return handled;
            }
        };

        @Override
        protected boolean handleMessage(Message message) {
            switch (message.getType()) {
                case MessageType.REQUEST_LOAD_DATA: {
                    DataBlock dataBlock = MapListBlock.this.blockManager.findDataBlockForUiBlock(MapListBlock.this);
                    if (dataBlock != null) {
                        // Resets the request state, then queries with no listener; results reach
                        // the list through the data block.
                        dataBlock.resetNetworkRequestInfo();
                        dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
                    }
                    return true;
                }

                case MessageType.SHOW_DATA_ITEM: {
                    DataBlock dataBlock = MapListBlock.this.blockManager.findDataBlockForUiBlock(MapListBlock.this);
                    if (dataBlock != null) {
                        AlradexBaseActivity activity = message.getActivity();
                        // The result listener is registered before the activity starts, so its
                        // result comes back to the listener above.
                        activity.setOnActivityResultListener(activityResultListener);

                        Intent intent = new Intent(getContext(), AlradexDataItemActivity.class);
                        // The first message argument is the item id, sent as a String by each
                        // SHOW_DATA_ITEM sender in this class.
                        intent.putExtra("__dataId", (String) message.getArgumentAtIndex(0));
                        intent.putExtra("__dataBlockId", dataBlock.getBlockId());
                        intent.putExtra("__pipelineId", dataBlock.getPipelineId());
                        intent.putExtra("__callerUid", message.getTargetUid());
                        ActivityCompat.startActivityForResult(activity, intent, ActivityConstants.RequestCode.REQUEST_SHOW_DATA, null);
                    }
                    return true;
                }

                case MessageType.MOVE_TO_LOCATION: {
                    // MOVE_TO_LOCATION is consumed without further action.
                    return true;
                }

                default:
                    // Any other message type goes to the base handler.
                    return super.handleMessage(message);
            }
        }
    }

    /**
     * Called after a location info load ends; info is null when the load failed.
     */
    private interface LocationInfoCallback {
        void onLocationInfoLoaded(@Nullable LocationInfo info);
    }
}
