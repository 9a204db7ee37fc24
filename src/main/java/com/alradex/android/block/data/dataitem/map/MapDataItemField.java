/*
 * A read-only map field that shows a stored location as a static map with a marker, a title, an
 * address and a formatted coordinate pair. The value is either a "lat,lng" string or free address
 * text. setValue keeps it, and updateLocation resolves the missing part through LookUpAddressTask,
 * retrying once when a lookup returns null. Tapping the open view launches the map activity,
 * geocoding address text first when needed. Subclasses reuse requestGeoCoordinates, setAddress and
 * the click callbacks, and may replace initialize and the layout.
 */
package com.alradex.android.block.data.dataitem.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexMapActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.StaticMapBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.GeoCoderUtil;
import com.alradex.android.util.ToastUtils;

import java.util.List;
import java.util.Locale;

/**
 * 주소를 기억하기 위해서 지도를 사용하는 블럭입니다.
 */
public class MapDataItemField extends FrameLayout implements
        View.OnClickListener, View.OnLongClickListener, DataItemField<DataItemFieldInfo>,
        DataItemFieldDeploymentTarget {
    protected StaticMapBlock mMapImageBlock;
    protected ImageView mMapPinView;
    protected TextView mTitleView;
    protected TextView mAddressView;
    protected TextView mGeoPositionView;
    protected DataItemFieldInfo mFieldInfo;

    /**
     * location is the raw value from setValue and what getValue returns. resolvedAddress is the
     * last address shown, and it is kept when a later lookup yields nothing.
     */
    private String location, resolvedAddress;
    /**
     * Both lookup paths share this flag, and updateLocation resets it, so each update allows a
     * single retry after a null result.
     */
    private boolean retried;
    /**
     * Double.MIN_VALUE, the smallest positive double rather than a negative number, marks a
     * coordinate as not resolved yet.
     */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;


    public MapDataItemField(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        // The layout editor preview skips initialize, which leaves the views null; setValue checks
        // mMapImageBlock for null.
        if (!isInEditMode()) initialize(context);
    }

    public MapDataItemField(Context context) {
        this(context, null);
    }

    public MapDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        mMapImageBlock = findViewById(R.id.map);
        mMapPinView = findViewById(R.id.pin);
        mTitleView = findViewById(R.id.title);
        mAddressView = findViewById(R.id.address);
        mGeoPositionView = findViewById(R.id.geo_position);
        findViewById(R.id.open).setOnClickListener(this);
        findViewById(R.id.open).setOnLongClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_map_layout;
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void registerOnLoadCompleteListener(
            DataItemLoader.OnLoadCompleteListener l) {
    }

    @Override
    public int deploy(int mode,
                      @NonNull ViewGroup viewToDeployOn,
                      int anchorId) {
        // Padding depends on the mode and the anchor; the returned id is the one setItemFieldInfo
        // sets from the field info.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field,
                                 @Nullable Object object) {
        mFieldInfo = field;
        setId(mFieldInfo.getId());
        setTitleEnabled(mFieldInfo.displayAlias());
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ?
                mFieldInfo.getName() : mFieldInfo.getAlias());
        setValue(object);
    }

    private void updateLocation(String location) {
        // The map block gets the raw value, whether it holds coordinates or text. Coordinates
        // appear at once and are then looked up for an address, while text appears as the address
        // and is looked up for coordinates. An empty string changes only the map block.
        mMapImageBlock.setCenterWithMarker(location);
        // 저장된 값이 좌표(geo) 형식인지 알아냅니다.
        double[] coord = GeoCoderUtil.getGeoCoordinate(location);
        if (coord != null) {
            retried = false;
            setGeoPosition(location);
            requestAddress(location);
        }
        // 위치 텍스트가 있으면 좌표를 요청
        else if (!TextUtils.isEmpty(location)) {
            retried = false;
            resolvedAddress = location;
            setAddress(resolvedAddress);
            requestGeoLocation(resolvedAddress);
        }
    }

    protected void requestGeoLocation(final String location) {
        setGeoPosition(getContext().getString(R.string.searching_location));
        requestGeoCoordinates(location, new LookUpAddressTask.AddressLookUpCompleteListener() {
            @Override
            public void onLookUpComplete(@Nullable List<Address> results) {
                // Only a null result is retried, and only once per update; an empty list is taken
                // as a final answer.
                if (results == null && !retried) {
                    retried = true;
                    requestGeoLocation(location);
                    return;
                }
                // A failed lookup leaves latitude and longitude unchanged, so the last resolved
                // pair is shown, or please_retry if no pair was ever resolved.
                if (results != null && !results.isEmpty()) {
                    Address address = results.get(0);
                    latitude = address.getLatitude();
                    longitude = address.getLongitude();
                }
                if (Double.compare(latitude, Double.MIN_VALUE) != 0 &&
                        Double.compare(longitude, Double.MIN_VALUE) != 0) {
                    // setGeoPosition reformats this, so 37.566535, 126.9779692 is shown as
                    // 37.5665, 126.9780.
                    setGeoPosition(String.format("%s, %s", latitude, longitude));
                } else {
                    setGeoPosition(getContext().getString(R.string.please_retry));
                }
            }
        });
    }

    /**
     * 주소를 조회합니다.
     */
    protected void requestAddress(final String location) {
        setAddress(getContext().getString(R.string.searching_address));
        requestGeoCoordinates(location, new LookUpAddressTask.AddressLookUpCompleteListener() {
            @Override
            public void onLookUpComplete(@Nullable List<Address> results) {
                // The same single-retry rule as requestGeoLocation, sharing the same retried flag.
                if (results == null && !retried) {
                    retried = true;
                    requestAddress(location); // may work 2nd time around
                    return;
                }
                if (results != null && !results.isEmpty()) {
                    // results에 정보가 있을 때만 적용함.
                    Address address = results.get(0);
                    resolvedAddress = GeoCoderUtil.getQualifiedAddress(address);
                }
                // With no result, an address known from before stays on screen; please_retry
                // appears only when none is known.
                if (TextUtils.isEmpty(resolvedAddress)) {
                    setAddress(getContext().getString(R.string.please_retry));
                } else {
                    setAddress(resolvedAddress);
                }
            }
        });
    }

    public void setAddress(String address) {
        mAddressView.setText(address);
    }

    public void setGeoPosition(String pos) {
        mGeoPositionView.setText(formatGeoPosition(pos));
    }

    private String formatGeoPosition(String pos) {
        // "위도, 경도" 형식이면 소수점 네 자리로 표시
        if (!TextUtils.isEmpty(pos)) {
            // Splits on a comma plus any following whitespace. Exactly two parts are parsed as
            // floats and shown with four decimals in the default locale. Any other shape, such as
            // a status message, or a part that is not a number, is returned unchanged.
            String[] geoCoord = TextUtils.split(pos, ",\\s*");
            if (geoCoord != null && geoCoord.length == 2) {
                try {
                    pos = String.format(Locale.getDefault(), "%.4f, %.4f",
                            Float.parseFloat(geoCoord[0]),
                            Float.parseFloat(geoCoord[1]));
                } catch (NumberFormatException nfe) {
                    AlradexLog.d("failed to parse geocoord (%s).", nfe.getLocalizedMessage());
                }
            }
        }
        return pos;
    }

    private void openMapForLocation(String location) {
        // Coordinates open the map directly. Text is geocoded first, and the map opens only when a
        // result comes back; otherwise nothing happens.
        double[] coord = GeoCoderUtil.getGeoCoordinate(location);
        if (coord != null) {
            startMapActivity(coord[0],coord[1]);
        }
        // 위치 텍스트만 있을때는 지오 코드를 구합니다.
        else {
            requestGeoCoordinates(location,
                    new LookUpAddressTask.AddressLookUpCompleteListener() {
                        @Override
                        public void onLookUpComplete(@Nullable List<Address> results) {
                            if (results != null && !results.isEmpty()) {
                                Address address = results.get(0);
                                startMapActivity(address.getLatitude(), address.getLongitude());
                            }
                        }
                    });
        }
    }

    /**
     * 주어진 좌표로 지도 화면을 엽니다.
     *
     * @param lat 위도
     * @param lng 경도
     */
    private void startMapActivity(double lat, double lng) {
        Intent intent = new Intent(getContext(), AlradexMapActivity.class);
        intent.putExtra("mapType", "google"); // Use GoogleMap
        // The context is cast to Activity, so this field must be placed in an Activity. The
        // read-only field sends mode 0.
        intent.putExtra("mode", 0);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        ActivityCompat.startActivityForResult((Activity) getContext(), intent,
                ActivityConstants.RequestCode.REQUEST_LOCATION, null);
    }

    /*
        criteria를 기반으로 주소를 요청한다.
     */
    protected void requestGeoCoordinates(String criteria,
                                         LookUpAddressTask.AddressLookUpCompleteListener complete) {
        LookUpAddressTask lookUpTask = new LookUpAddressTask(
                getContext(), criteria, complete);
        // THREAD_POOL_EXECUTOR lets several lookups run at once instead of queuing on AsyncTask's
        // default serial executor.
        lookUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return mFieldInfo;
    }

    @Nullable
    @Override
    public Object getValue() {
        return location;
    }

    @Override
    public void setValue(Object object) {
        // Null or non-String values are ignored, and the previous location stays.
        if (object != null && object instanceof String) {
            location = (String) object;

            // 맵 이미지를 불러올 지도 위젯을 갱신함.
            if (mMapImageBlock != null) updateLocation(location);
        }
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean isEnabled) {
        mTitleView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open) {
            // Only the open view reacts, and only when a non-empty location has been set.
            if ( !TextUtils.isEmpty(location) )
                openMapForLocation(location);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the click handler does not also run.
        ToastUtils.showToast(getContext(), R.string.record_map_detail);
        return true;
    }
}
