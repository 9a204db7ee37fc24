/*
 * Resolves a free-text location into a list of android.location.Address objects on a background
 * thread and hands them to the caller's listener. doInBackground first asks the platform geocoder
 * through GeoCoderUtil. Only when that yields null or an empty list does it run a GeocodeRequest
 * job, which sends a JSON geocoding request through NetworkManager and polls until a response
 * callback sets its finished flag. The task is registered as its own TaskListener, so onEndRequest
 * receives the background result and forwards it, or null, to the AddressLookUpCompleteListener.
 */
package com.alradex.android.task;

import android.content.Context;
import android.location.Address;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.util.GeoCoderUtil;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookUpAddressTask extends BaseTask implements BaseTask.TaskListener {
    private AddressLookUpCompleteListener listener;
    private final String location;
    private int maxResults;

    public LookUpAddressTask(@NonNull Context context, @NonNull String location, @Nullable AddressLookUpCompleteListener listener) {
        // Defaults to at most five results from the platform geocoder.
        this(context, location, 5, listener);
    }

    public LookUpAddressTask(@NonNull Context context, @NonNull String location, int maxResults,
                             @Nullable AddressLookUpCompleteListener listener) {
        // No listener is given to the base class; setListener(this) then installs this object, so
        // results pass through onEndRequest before they reach the external listener.
        super(context, null);
        this.listener = listener;
        this.location = location;
        this.maxResults = maxResults;
        setListener(this);
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    @Override
    public void onBeginRequest(BaseTask task) {

    }

    @Override
    public void onEndRequest(BaseTask task, Object result) {
        if (listener != null) {
            // Anything other than a non-null list that Utils.isListOf accepts as Address elements
            // is reported as null rather than as an empty list, and this includes a failed
            // fallback lookup.
            if (result != null && result instanceof List<?> && Utils.isListOf((List<?>)result, Address.class)) {
                // Returns addresses
                listener.onLookUpComplete((List<Address>)result);
            } else {
                listener.onLookUpComplete(null);
            }
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        List<Address> addressList = GeoCoderUtil.getAddressList(mContext, location, maxResults);
        if (addressList == null || addressList.isEmpty()) {
            // Falls back to the web geocoding service when the platform geocoder finds nothing
            GeocodeRequest geocodeRequest = new GeocodeRequest(mContext, location, maxResults);
            // launchAndWaitJob blocks this background thread until the job calls notifyFinishJob;
            // parseResponse, onErrorResponse and the encoding-failure path in run each make that
            // call.
            launchAndWaitJob(geocodeRequest);
            // Still null when the web request failed, could not be parsed or returned no results.
            addressList = geocodeRequest.getAddresses();
        }
        return addressList;
    }

    public interface AddressLookUpCompleteListener {
        void onLookUpComplete(@Nullable List<Address> addresses);
    }

    /**
     * Single-use job: run sends the request and waits, while the response callbacks fill addresses
     * and set finished; the outer task reads getAddresses only after launchAndWaitJob returns.
     */
    private final class GeocodeRequest implements NetworkRequest.NetworkRequestListener, Runnable {
        private final Context context;
        private String query;
        private final int maxResults;

        private List<Address> addresses;
        /**
         * Volatile so that a write from a response callback is seen by the polling loop in run.
         */
        private volatile boolean finished;

        public GeocodeRequest(Context context, String query, int maxResults) {
            this.context = context;
            this.query = query;
            this.maxResults = maxResults;
        }

        @Nullable
        List<Address> getAddresses() {
            return addresses;
        }

        @Override
        public void onResponse(int method, String url, Object response) {
            parseResponse(method, url, (JSONObject)response);
        }

        public void parseResponse(int method, String url, JSONObject response) {
            // Set before parsing, so the polling loop ends whatever the parse outcome.
            finished = true;
            try {
                JSONArray results = response.getJSONArray("results");
                int size = results.length();
                // Only the first entry is used, so the fallback yields at most one address
                // whatever maxResults is; an empty results array leaves addresses null.
                if (size > 0) {
                    JSONObject firstEntry = results.getJSONObject(0);
                    JSONObject geometry = firstEntry.getJSONObject("geometry");
                    JSONObject locationObj = geometry.getJSONObject("location");
                    double lat = locationObj.getDouble("lat");
                    double lng = locationObj.getDouble("lng");

                    // Coordinates come from results[0].geometry.location.lat and .lng; a missing
                    // key throws JSONException and leaves addresses null.
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(lat);
                    address.setLongitude(lng);
                    // the address text, so that a look-up by coordinates also finds an address
                    address.setAddressLine(0, firstEntry.optString("formatted_address", null));
                    // Wrapped in an ArrayList so the caller receives a modifiable list rather than
                    // the fixed singleton.
                    addresses = new ArrayList<>(Collections.singletonList(address));
                }
            } catch(JSONException e) {
                AlradexLog.d("Failed to parse (%s).", e.getLocalizedMessage());
            }
            notifyFinishJob();
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            // An error response leaves addresses null, so the lookup reports null to the listener.
            finished = true;
            notifyFinishJob();
        }

        @Override
        public void run() {
            try {
                // Example: "1 Main St" becomes "1+Main+St", because URLEncoder turns spaces into
                // plus signs; the encoded text is the value given to createQueryStrings for the
                // address parameter.
                query = URLEncoder.encode(query, "utf-8");
            } catch(UnsupportedEncodingException e) {
                // Releases the waiting task with no addresses.
                notifyFinishJob();
                return;
            }
            NetworkRequestInfo requestInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, "http://maps.google.com/maps/api/geocode/json", null,
                NetworkUtils.createQueryStrings("address", query));
            requestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
            NetworkRequest networkRequest = new JsonNetworkRequest(context, null, requestInfo);
            networkRequest.addListener(this);
            NetworkManager networkManager = NetworkManager.getInstance(context);
            networkManager.add(networkRequest);
            // Polls until the response arrives or the task is cancelled
            while (true) {
                // isCancelled refers to the outer task; once that task is cancelled, the pending
                // network request is cancelled and the loop ends.
                if (isCancelled()) {
                    networkRequest.cancel();
                    break;
                }
                if (finished) {
                    break;
                }
                try {
                    // Completion or cancellation is noticed within roughly 100 ms.
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    AlradexLog.d("LookUpAddressTask interrupted (%s).", e.getLocalizedMessage());
                    networkRequest.cancel();
                    break;
                }
            }
        }
    }
}
