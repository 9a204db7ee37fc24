/*
 * An editable map field: the user types an address into a suggestion input or picks a point in the
 * map activity, and the resolved coordinates appear in the description view. Typing two or more
 * characters starts an immediate lookup whose addresses fill the suggestion list. After 500 ms
 * without further input, a handler-driven lookup runs, and its first result becomes the stored
 * latitude and longitude. Before the code puts text into the input itself, it sets
 * suppressNextSearch, so neither lookup runs for that text. Subclasses choose what getValue
 * returns from this shared state.
 */
package com.alradex.android.block.data.dataitem.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexMapActivity;
import com.alradex.android.app.WeakReferencedHandler;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.SuggestionEditTextBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.Constants;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.GeoCoderUtil;
import com.alradex.android.util.MessageHandlerUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 주소를 기억하기 위해서 지도를 사용하는 블럭입니다.
 */
public abstract class MapDataItemEditField extends MapDataItemField
        implements TextWatcher, EditableDataItemField {
    /**
     * Holds the address text. This class is its text watcher, and it also gets THRESHOLD through
     * setThreshold.
     */
    protected SuggestionEditTextBlock mInputField;

    /**
     * NaN means "not set". Both values must be numbers before they are sent to the picker or
     * returned by LocationDataItemEditField.
     */
    protected double mLatitude = Double.NaN;
    protected double mLongitude = Double.NaN;
    /**
     * The raw value last passed to setValue, either a coordinate string or address text.
     */
    protected String mLocation;

    /**
     * Decides in setError whether this field takes focus or gives it up.
     */
    private boolean anchor;
    // 사용자가 최종 추천 주소를 선택했을 때는 주소 변환(Async) 을 하지 않기 위함.
    private boolean suppressNextSearch;
    /**
     * Delays and replaces the coordinate lookup for typed text; it is created in initialize and
     * handed to MessageHandlerUtils.quit in onDestroy.
     */
    private Handler handler;

    private static final int LOOK_UP_MESSAGE = 1;
    /**
     * The minimum text length (2) for both lookups and for the suggestion dropdown.
     */
    private static final int THRESHOLD = 2;
    private static final long SEARCH_DELAY_MS = 500L;

    public MapDataItemEditField(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        View selectView = findViewById(R.id.select);
        selectView.setOnClickListener(this);
        selectView.setOnLongClickListener(this);
        mTitleView = findViewById(R.id.title);
        mAddressView = findViewById(R.id.description);
        mInputField = findViewById(R.id.input);
        mInputField.addTextChangedListener(this);
        mInputField.setThreshold(THRESHOLD);
        handler = new Handler(new AddressLookUpHandler(this));
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_map_input_layout;
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field,
                                 @Nullable Object object) {
        mFieldInfo = field;
        setId(field.getId());
        // Unlike the superclass, this does not change the title's visibility.
        mTitleView.setText(!TextUtils.isEmpty(field.getAlias()) ?
                field.getAlias() : field.getName());
        setValue(object);
    }

    @Override
    public void setValue(Object object) {
        if (object != null && object instanceof String) {
            mLocation = (String) object;
            double[] coord = GeoCoderUtil.getGeoCoordinate(mLocation);
            if (coord != null) {
                applyCoordinates(coord[0],coord[1]);
                // 주소를 검색해서 편집가능하도록.
                lookUpAddress(mLocation, true /* update to first address found */);
            } else {
                // 좌표 형식이 아니면 입력 텍스트를 그대로 보여주고 좌표를 조회함
                suppressNextSearch = true;
                // The flag set just above makes the text watcher skip both lookups for this text,
                // so only the explicit coordinate lookup below runs.
                mInputField.setText(mLocation);
                lookUpCoordinates(mLocation);
            }
        } else {
            // Null or a non-String value clears the stored value and the input text.
            mLocation = null;
            mInputField.setText(null);
        }
    }

    @Nullable
    @Override
    public EditTextBlock getEditable() {
        return mInputField;
    }

    @Override
    public void setError(@Nullable CharSequence message) {
        mInputField.setError(message);
        // The error is shown on the input. Only the anchor field pulls focus to it; the others
        // drop focus and hide the keyboard.
        if (anchor) {
            mInputField.requestFocus(View.FOCUS_RIGHT);
        } else {
            clearFocus();
        }
    }

    @Override
    public void setAnchor(boolean isAnchor) {
        this.anchor = isAnchor;
    }

    @Override
    public boolean isAnchor() {
        return anchor;
    }

    public void setLocation(double lat,
                           double lng) {
        // A string such as 37.5,127.0 becomes the query for the reverse lookup, and the first
        // address it finds replaces the input text.
        String location = String.format("%s,%s", lat, lng);
        applyCoordinates(lat, lng);
        lookUpAddress(location, true);
    }

    private void openMapPicker() {
        // The context must be a AlradexBaseActivity. The listener is registered before launch so
        // that the result for request 224 comes back to handleResult.
        final AlradexBaseActivity context = (AlradexBaseActivity) getContext();
        context.setOnActivityResultListener(activityResultListener);
        Intent intent = new Intent(getContext(), AlradexMapActivity.class);
        intent.putExtra("__id", getId());
        intent.putExtra("mapType", "google"); // 구글맵 고정
        intent.putExtra("mode", 1);
        // Current coordinates are sent only when both are set. This picker is opened with mode 1,
        // while the read-only field uses mode 0.
        if (!Double.isNaN(mLatitude) &&
                !Double.isNaN(mLongitude)) {
            intent.putExtra("latitude", mLatitude);
            intent.putExtra("longitude", mLongitude);
        }
        ActivityCompat.startActivityForResult(
                context, intent, ActivityConstants.RequestCode.REQUEST_LOCATION, null);
    }

    private void lookUpAddress(String address,
                               final boolean selectFirstAddress) {
        requestGeoCoordinates(address, new LookUpAddressTask.AddressLookUpCompleteListener() {
            @Override
            public void onLookUpComplete(@Nullable List<Address> results) {
                if (results != null && !results.isEmpty()) {
                    applyAddressResults(results, selectFirstAddress);
                }
            }
        });
    }

    /**
     * The lines of each address are joined with single spaces, so lines "A" and "B" give "A B",
     * and an address with no lines is skipped. With selectFirstAddress, the first address that has
     * lines goes into the input, flagged so that it starts no lookup, and no suggestions are
     * shown. Otherwise every joined address becomes a suggestion.
     */
    private void applyAddressResults(List<Address> results, boolean selectFirstAddress) {
        List<String> addresses = new ArrayList<String>();
        for (Address address : results) {
            if (address.getMaxAddressLineIndex() > -1) {
                StringBuilder addressText = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressText.append(address.getAddressLine(i));
                    if (i < address.getMaxAddressLineIndex()) addressText.append(" ");
                }
                addresses.add(addressText.toString());
            }
            if (selectFirstAddress && !addresses.isEmpty()) {
                suppressNextSearch = true;
                setInputText(addresses.get(0));
                return;
            }
        }
        mInputField.setSuggestions(addresses, true /* show suggestions */);
    }

    private void lookUpCoordinates(String location) {
        // The searching message stays when the lookup finds nothing; only a non-empty result
        // replaces it, through applyCoordinates.
        setAddress(getContext().getString(R.string.searching_address));
        requestGeoCoordinates(location, new LookUpAddressTask.AddressLookUpCompleteListener() {
            @Override
            public void onLookUpComplete(@Nullable List<Address> results) {
                if (results != null && !results.isEmpty()) {
                    Address address = results.get(0);
                    // 조회된 첫 주소의 좌표를 표시함
                    applyCoordinates(address.getLatitude(), address.getLongitude());
                }
            }
        });
    }

    private void setInputText(String address) {
        // 선택한 주소를 입력창에 표시함.
        mInputField.setText(address);
    }

    private void applyCoordinates(double lat, double lng) {
        this.mLatitude = lat;
        this.mLongitude = lng;
        // Gives, for example, "<latitude label>: 37.5665, <longitude label>: 126.9780", using
        // localized labels and four decimals in the default locale.
        setAddress(String.format(Locale.getDefault(), "%s: %.4f, %s: %.4f",
                getContext().getString(R.string.latitude), lat,
                getContext().getString(R.string.longitude), lng));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // input의 값이 바뀔때마다 호춯됩니다.
        // "맵" -> "맵1" 변경시 count = 1
        if ( StringUtils.length(s) >= THRESHOLD && count > 0) {
            if (!suppressNextSearch) {
                lookUpAddress(s.toString(), false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only text of at least THRESHOLD characters is handled. Shorter text neither schedules a
        // lookup nor clears suppressNextSearch.
        if (StringUtils.length(s.toString()) >= THRESHOLD) {
            // 현재 대기 중인 위치 검색 메시지는 제거.
            handler.removeMessages(LOOK_UP_MESSAGE);
            // A programmatic change flagged by suppressNextSearch is not looked up again.
            if (suppressNextSearch) {
                suppressNextSearch = false;
                return;
            }
            // The text is captured now, so the delayed lookup uses this snapshot rather than the
            // input's later contents.
            Message action = handler.obtainMessage(LOOK_UP_MESSAGE);
            action.obj = s.toString();
            // 입력한 텍스트를 기점으로 500ms 이내의 입력이 없어야 실행됨.
            handler.sendMessageDelayed(action, SEARCH_DELAY_MS);
        }
    }

    @Override
    public void clearFocus() {
        // The keyboard is hidden with this view's window token before any focus is cleared.
        Utils.hideKeyboard(getContext(), getWindowToken());
        super.clearFocus();
        mInputField.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the select view wired in initialize, and every click opens the picker
        // without checking the view id.
        openMapPicker();
    }

    @Override
    public boolean onLongClick(View v) {
        ToastUtils.showToast(getContext(), R.string.record_map_select_on_map);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The superclass's onDestroy runs first, then the handler is handed to
        // MessageHandlerUtils.quit.
        MessageHandlerUtils.quit(handler);
    }

    private final AlradexBaseActivity.OnActivityResultListener activityResultListener =
            new AlradexBaseActivity.OnActivityResultListener() {
                @Override
                public boolean handleResult(@NonNull AlradexBaseActivity activity,
                                            int requestCode,
                                            int resultCode,
                                            Intent data) {
                    // This returns true for the location request code even when the result was
                    // cancelled or has no coordinates, so that result counts as handled. Every
                    // other request code returns false.
                    switch (requestCode) {
                        case ActivityConstants.RequestCode.REQUEST_LOCATION:
                            if (resultCode == Activity.RESULT_OK && data != null &&
                                    data.hasExtra("latitude") && data.hasExtra("longitude")) {
                                setAddress(getContext().getString(R.string.searching_address));
                                double latitude = data.getDoubleExtra("latitude", Constants.Map.Location.Alradex.LATITUDE_ON_ALRADEX);
                                double longitude = data.getDoubleExtra("longitude", Constants.Map.Location.Alradex.LONGITUDE_ON_ALRADEX);
                                // 이전 화면에서 선택한 값을 mInputField에 표시함
                                setLocation(latitude, longitude);
                                mInputField.requestFocus();
                            }
                            return true;
                    }
                    return false;
                }
            };

    /**
     * Runs the delayed coordinate lookup for the text captured when the message was sent; any
     * other message code returns false.
     */
    private class AddressLookUpHandler extends WeakReferencedHandler {
        private AddressLookUpHandler(Object reference) {
            super(reference);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LOOK_UP_MESSAGE:
                    lookUpCoordinates((String) msg.obj);
                    return true;
            }
            return false;
        }
    }
}
