/*
 * Keeps a list of models in step with a map. setItemList forwards each list to the wrapped
 * RecyclerBlockAdapter. Once the map block reports ready, it diffs the list into mItems, geocodes
 * each new item's location field and queues a marker for it. Lists that arrive before the map is
 * ready wait in mPendingLists, and onMapReady applies them in arrival order. A Timer drains the
 * marker queue one entry per tick; when the queue is empty it stops itself, shows all info windows
 * and moves the camera to the first item. setUiBlock must receive a MapListBlock before
 * setItemList, clear or a click, because those dereference it.
 */
package com.alradex.android.block.ui;

import android.location.Address;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.GeoCoderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Class deals with an adapter for generic list block which works with map.
 * Try keeping this class rid of any ui blocks, unless such referencing is absolutely necessary.
 */
public class MapListBlockAdapter implements BaseListAdapter, MapListBlock.OnMapReadyListener, RecyclerBlock.OnItemClickListener {
    private static final String TAG = "AddMarkerRequestHandler";
    @NonNull
    private RecyclerBlockAdapter mRecyclerAdapter;
    /**
     * Guards mItems; where both locks are needed, it is taken before the mMarkerQueue monitor, as
     * in clear and queueMarker.
     */
    private final Object mItemsLock = new Object();
    private final List<BaseModel> mItems = new ArrayList<>();
    /**
     * Item lists received before the map was ready, oldest first, guarded by their own monitor.
     */
    private final LinkedList<List<BaseModel>> mPendingLists = new LinkedList<>();
    /**
     * Markers waiting to be drawn, filled by geocoding callbacks and drained one per timer tick,
     * guarded by their own monitor.
     */
    private final LinkedList<MarkerInfo> mMarkerQueue = new LinkedList<>();
    private MapListBlock mMapBlock;
    /**
     * Non-null only while markers are being drained; created and cleared under mTimerLock.
     */
    private Timer mMarkerTimer;
    private final Object mTimerLock = new Object();

    /**
     * At one marker per 140 ms tick, 10 queued markers take about 1.4 seconds to appear, plus one
     * final empty tick that ends the run.
     */
    private static final long UPDATE_INTERVAL_MS = 140L;
    private static final int MAX_TITLE_LENGTH = 30;

    private String mLocationFieldName;
    private String mTitleFieldName;

    /**
     * Constructor.
     *
     * @param blockAdapter An block adapter. MUST be an instance of RecyclerBlockAdapter.
     */
    public MapListBlockAdapter(@Nullable BaseListAdapter blockAdapter) {
        // Rejecting other adapter types here lets later calls such as getContext and setItemList
        // use the cast field directly.
        if (blockAdapter == null || !(blockAdapter instanceof RecyclerBlockAdapter)) {
            throw new IllegalArgumentException("MapListBlockAdapter can take only RecyclerBlockAdapter.");
        }

        mRecyclerAdapter = (RecyclerBlockAdapter) blockAdapter;
    }

    /**
     * getLocationValue reads this field for every item and click; only String values in it are
     * geocoded.
     */
    public void setLocationFieldName(String locationFieldName) {
        mLocationFieldName = locationFieldName;
    }

    /**
     * Names the model field whose non-empty String value becomes a marker's info-window title.
     */
    public void setTitleFieldName(String titleFieldName) {
        mTitleFieldName = titleFieldName;
    }

    /**
     * Clear all items in this adapter.
     */
    public void clear() {
        // Emptying the queue and items under mItemsLock also makes any geocoding still in flight
        // discard its result, because queueMarker's callback no longer finds the item in mItems.
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.clear();
        }
        synchronized (mItemsLock) {
            synchronized (mMarkerQueue) {
                mMarkerQueue.clear();
            }
            mItems.clear();
        }
        notifyItemChanged();
        // Requires mMapBlock to have been set through setUiBlock.
        mMapBlock.clearAllInfoWindows();
        mMapBlock.clearMarkers();
        mMapBlock.clearAllCircles();
    }

    @Override
    public void onMapReady() {
        // Applies every list that arrived before the map was ready, in arrival order, so the last
        // one queued decides the final contents.
        synchronized (mPendingLists) {
            while (!mPendingLists.isEmpty()) {
                syncItems(mPendingLists.poll());
            }
        }
    }

    /**
     * Items without a String location, or with an id that doesn't parse to a non-negative number,
     * get no marker. When the coordinate is cached, the callback runs synchronously while
     * syncItems still holds mItemsLock; Java monitors are reentrant, so that nesting is allowed.
     */
    private void queueMarker(final BaseModel item) {
        String location = getLocationValue(item);
        if (location != null) {
            geocodeLocation(location, new GeoCoordCallback() {
                @Override
                public void onLocationResolved(@Nullable double[] coord) {
                    if (coord != null) {
                        int id = getNumericId(item);
                        if (id > -1) {
                            synchronized (mItemsLock) {
                                // Skips items removed while their lookup was pending.
                                if (!mItems.contains(item)) {
                                    return;
                                }
                                synchronized (mMarkerQueue) {
                                    mMarkerQueue.add(new MarkerInfo(id, coord[0], coord[1], getTitleValue(item)));
                                }
                            }
                            // Starting after the enqueue guarantees a timer exists to drain this
                            // entry; if one is already running, this call does nothing.
                            startMarkerTimer();
                        }
                    }
                }
            });
        }
    }

    /**
     * Markers are keyed by the parsed numeric id, so an item whose id doesn't parse has no marker
     * to clear.
     */
    private void removeMarker(BaseModel item) {
        if (item != null) {
            int id = getNumericId(item);
            if (id > -1) {
                mMapBlock.clearMarker(id);
            }
        }
    }

    /**
     * Runs when a marker run ends. An empty list makes get(0) throw, which is caught and only
     * logged in debug builds.
     */
    private void moveToFirstItem() {
        synchronized (mItemsLock) {
            try {
                String location = getLocationValue(mItems.get(0));
                if (location != null) {
                    geocodeLocation(location, new GeoCoordCallback() {
                        @Override
                        public void onLocationResolved(@Nullable double[] coord) {
                            if (coord != null) {
                                mMapBlock.moveToLocation(coord[0], coord[1]);
                            }
                        }
                    });
                }
            } catch (IndexOutOfBoundsException e) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.e(e, "cannot move to first location");
                }
            }
        }
    }

    /**
     * Only one timer runs at a time; its first tick fires immediately and later ticks follow every
     * UPDATE_INTERVAL_MS.
     */
    private void startMarkerTimer() {
        synchronized (mTimerLock) {
            if (mMarkerTimer == null) {
                mMarkerTimer = new Timer("AddMarkerRequestHandler");
                mMarkerTimer.scheduleAtFixedRate(new MarkerUpdateTask(), 0, UPDATE_INTERVAL_MS);
            }
        }
    }

    /**
     * Called from the timer's own task once the queue is empty. Cancelling from inside run makes
     * that run the last one, and nulling the field lets the next queued marker start a fresh
     * Timer.
     */
    private void stopMarkerTimer() {
        synchronized (mTimerLock) {
            if (mMarkerTimer != null) {
                mMarkerTimer.cancel();
                mMarkerTimer.purge();
                mMarkerTimer = null;
            }
        }
    }

    /**
     * Replace whatever items with given ones.
     * Any excess items will be removed(truncated), extra items will be appended.
     *
     * @param itemList a new list of items which will be applied to this adapter.
     */
    @Override
    public void setItemList(List<BaseModel> itemList) {
        // The recycler adapter gets the list as given, null included; only then is null replaced
        // with an empty list, which makes syncItems remove every item.
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.setItemList(itemList);
        }

        if (itemList == null) {
            itemList = new ArrayList<BaseModel>();
        }
        // Markers can only be added once the map is ready, so lists that come earlier are parked.
        if (mMapBlock.isMapReady()) {
            syncItems(itemList);
        } else {
            synchronized (mPendingLists) {
                mPendingLists.add(itemList);
            }
            if (mMapBlock.isMapReady() && !mPendingLists.isEmpty()) {
                // in case mapBlock.onMapReady() is called before adding new items.
                onMapReady();
            }
        }
    }

    /**
     * Three passes reshape mItems into the order of itemList, relying on BaseModel equality for
     * contains and indexOf. Example with mItems [A,B,C] and itemList [C,D,A]: the first pass
     * removes B, giving [A,C]. The second inserts D at min(1,2)=1, giving [A,D,C], and queues its
     * marker. The third, working from the end, moves A from 0 to 2 for [D,C,A], then D from 0 to 1
     * for [C,D,A].
     */
    private void syncItems(List<BaseModel> itemList){
        synchronized (mItemsLock) {

            // remove on adapter, then map markers.
            for (int i = mItems.size() - 1; i >= 0; i--) {
                // Walking backwards keeps the indices of not-yet-visited entries valid as entries
                // are removed.
                BaseModel item = mItems.get(i);
                if (!itemList.contains(item)) {
                    removeItem(i);
                    removeMarker(item);
                }
            }

            int itemCount = itemList.size();
            for (int i = 0; i < itemCount; i++) {
                BaseModel item = itemList.get(i);
                // prevent having duplicates.
                if (!mItems.contains(item)) {
                    // Clamping to the current size keeps the insert index valid while earlier
                    // targets are still missing; the third pass then corrects any misplacement
                    // this causes.
                    addItem(Math.min(i, mItems.size()), itemList.get(i));
                    queueMarker(item);
                }
            }

            // adjust position after appending new items.
            for (int targetIndex = itemList.size() - 1; targetIndex >= 0; targetIndex--) {
                BaseModel item = itemList.get(targetIndex);
                int currentIndex = mItems.indexOf(item);
                if (currentIndex >= 0 && currentIndex != targetIndex) {
                    // in case the item exists in the given list
                    moveItem(currentIndex, targetIndex);
                }
            }
        }
    }

    /**
     * Tries the cached coordinate first and calls back at once. On a miss it starts an address
     * lookup on the AsyncTask thread pool, so several lookups can run in parallel. It then caches
     * the first address's latitude and longitude and calls back with them, or with null when no
     * address comes back. Callers treat coord[0] as latitude and coord[1] as longitude.
     */
    private void geocodeLocation(@NonNull final String location, @NonNull final GeoCoordCallback coordCallback){
        double[] coord = GeoCoderUtil.getGeoCoordForLocation(location);
        if (coord != null) {
            coordCallback.onLocationResolved(coord);
        } else {
            new LookUpAddressTask(mRecyclerAdapter.getContext(), location, 1, new LookUpAddressTask.AddressLookUpCompleteListener() {
                @Override
                public void onLookUpComplete(@Nullable List<Address> addresses) {
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        double[] coord = GeoCoderUtil.cacheGeoCoordForLocation(location, address.getLatitude(), address.getLongitude());
                        coordCallback.onLocationResolved(coord);
                    } else {
                        coordCallback.onLocationResolved(null);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Nullable
    private String getLocationValue(BaseModel item){
        // Only String values count; a missing field, any other type or a null item gives null, so
        // nothing is geocoded.
        Object locationValue = item != null ? item.get(mLocationFieldName) : null;
        return locationValue instanceof String ? String.valueOf(locationValue) : null;
    }

    @Nullable
    private String getTitleValue(BaseModel item){
        // item must be non-null. An empty String title becomes null, so no info window is added
        // for it.
        Object titleValue = item.get(mTitleFieldName);

        String value = null;
        if (titleValue != null && titleValue instanceof String) {
            value = String.valueOf(titleValue);
            if (TextUtils.isEmpty(value)) {
                value = null;
            }
        }
        return value;
    }

    private int getNumericId(BaseModel item) {
        // Only a String id parses: "42" gives 42, while "abc", an Integer 42 or a missing id give
        // -1. A string such as "-5" parses to -5, which callers checking id > -1 also skip.
        Object idValue = item.get("id");
        if (idValue != null && idValue instanceof String) {
            try {
                return Integer.parseInt(String.valueOf(idValue));
            } catch (NumberFormatException e) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.d("failed to parse id for item (%s).", e.getLocalizedMessage());
                }
            }
        }

        return -1;
    }

    public boolean removeItem(BaseModel item) {
        int index = -1;
        boolean removed = false;
        synchronized (mItemsLock) {
            // The index is found first so the removal can be reported at the position the item
            // held.
            index = mItems.indexOf(item);
            if (index > -1) {
                removed = mItems.remove(item);
            }
        }

        if (removed && index > -1) {
            notifyItemRemoved(index);
        }
        return removed;
    }

    public BaseModel removeItem(int position) {
        BaseModel removed = null;
        synchronized (mItemsLock) {
            // Out-of-range positions return null without notifying.
            if (position > -1 && position < mItems.size()) {
                removed = mItems.remove(position);
            }
        }

        if (removed != null) {
            notifyItemRemoved(position);
        }

        return removed;
    }

    /**
     * Appends without geocoding, so these items get no markers from this call.
     */
    public void addAll(Collection<? extends BaseModel> collection) {
        synchronized (mItemsLock) {
            mItems.addAll(collection);
        }
        notifyItemChanged();
    }

    public void addItem(int position, BaseModel item) {
        synchronized (mItemsLock) {
            // position must lie in 0..size or ArrayList throws IndexOutOfBoundsException; this is
            // why syncItems clamps its index.
            mItems.add(position, item);
        }
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        synchronized (mItemsLock) {
            try {
                // toPosition is read against the list after the removal, which is the order the
                // reorder pass in syncItems relies on.
                if (toPosition < 0 || toPosition >= mItems.size()) {
                    throw new IndexOutOfBoundsException("toPosition: " + toPosition);
                }
                BaseModel item = mItems.remove(fromPosition);
                mItems.add(toPosition, item);
                notifyItemMoved(fromPosition, toPosition);
            } catch (IndexOutOfBoundsException e) {
                if (AlradexLog.DEBUG) {
                    AlradexLog.e(e, "cannot move item from position %d to position %d", fromPosition, toPosition);
                }
            }
        }
    }

    /**
     * All notifications are no-ops here; the list view changes only through the wrapped recycler
     * adapter's setItemList and clear.
     */
    @Override
    public void notifyItemChanged() {
        // do nothing for now
    }

    @Override
    public void notifyItemChanged(int position) {
        // do nothing for now
    }

    @Override
    public void notifyItemInserted(int position) {
        // do nothing for now
    }

    @Override
    public void notifyItemRemoved(int position) {
        // do nothing for now
    }

    @Override
    public void notifyItemRangeRemoved(int positionStart, int itemCount) {
        // do nothing for now
    }

    @Override
    public void notifyItemRangeInserted(int positionStart, int itemCount) {
        // do nothing for now
    }

    @Override
    public void notifyItemMoved(int fromPosition, int toPosition) {
        // do nothing for now
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public BaseModel getItem(int position) {
        BaseModel item = null;
        // An out-of-range position returns null and is only logged in debug builds.
        try {
            item = mItems.get(position);
        } catch (IndexOutOfBoundsException e) {
            if (AlradexLog.DEBUG) {
                AlradexLog.e(e, "cannot find item in position %d", position);
            }
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the position plus one, so position 0 gives id 1; an id follows the position, not
        // the item.
        return position + 1;
    }

    /**
     * Should this adapter need any ui block, set it here.
     *
     * @param uiBlock such as {@link MapListBlock}
     */
    @Override
    public void setUiBlock(UiBlock uiBlock) {
        // Any other block type is ignored. Registering as the ready listener is what lets
        // onMapReady apply the lists that setItemList parked.
        if (uiBlock instanceof MapListBlock) {
            mMapBlock = (MapListBlock) uiBlock;
            mMapBlock.setOnMapReadyListener(this);
        }
    }

    boolean hasRecyclerAdapter(){
        return mRecyclerAdapter != null;
    }

    void attachRecyclerBlock(RecyclerBlock recyclerBlock) {
        // Clicks on the list come back to onItemClick, and the list displays the wrapped recycler
        // adapter rather than this one.
        if (hasRecyclerAdapter() && recyclerBlock != null) {
            recyclerBlock.setOnItemClickListener(this);
            recyclerBlock.setListBlockAdapter(mRecyclerAdapter);
            mRecyclerAdapter.setUiBlock(recyclerBlock);
        }
    }

    @Override
    public UiBlock getUiBlock() {
        return mMapBlock;
    }

    @Override
    public void onItemClick(int position, final BaseModel item) {
        // With location-based sort on, the camera stays put and the place detail is shown at the
        // resolved coordinate. Otherwise the camera moves there and the item's marker is brought
        // to the front; an item without a parsable id still moves the camera in that case.
        String location = getLocationValue(item);
        if (location != null) {
            geocodeLocation(location, new GeoCoordCallback() {
                @Override
                public void onLocationResolved(@Nullable double[] coord) {
                    if (coord != null) {
                        boolean locationBasedSort = mMapBlock.isLocationBasedSortEnabled();
                        if (!locationBasedSort) {
                            mMapBlock.moveToLocation(coord[0], coord[1]);
                        }

                        int id = getNumericId(item);
                        if (id > -1) {
                            if (locationBasedSort) {
                                mMapBlock.showDetailForPlaceItem(id, coord[0], coord[1]);
                            } else {
                                mMapBlock.sendMarkerToFront(id);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * An asynchronous task to update the map with new markers and info windows.
     */
    private class MarkerUpdateTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and adds at most one marker per tick; the first tick that
            // finds the queue empty ends the run.
            MarkerInfo info = null;
            try {
                synchronized (mMarkerQueue) {
                    info = mMarkerQueue.poll();
                }
            } catch (NoSuchElementException e) {
                // do nothing. queue is empty.
                if (!mMarkerQueue.isEmpty()) {
                    return;
                }
            }
            if (info != null) {
                mMapBlock.addMarker(info.markerId, info.latitude, info.longitude);
                if (!TextUtils.isEmpty(info.title)) {
                    // abbreviate caps the trimmed title at MAX_TITLE_LENGTH characters and ends it
                    // with "..." when cut, so a 45-character title becomes its first 27 characters
                    // plus "...".
                    String title = StringUtils.abbreviate(info.title.trim(), MAX_TITLE_LENGTH);
                    // A title made only of whitespace is empty after trimming and gets no info
                    // window.
                    if (!TextUtils.isEmpty(title)) {
                        mMapBlock.addInfoWindow(info.markerId, title, 200, false);
                    }
                }
            } else {
                // Stopping first means a marker queued after this point starts a new timer.
                stopMarkerTimer();
                mMapBlock.showAllInfoWindows();
                moveToFirstItem();
            }
        }
    }

    /**
     * Invoked synchronously from geocodeLocation when the coordinate is cached, or later when an
     * address lookup completes.
     */
    interface GeoCoordCallback{
        /**
         * Callback from geo resolution. Given coord can be null.
         * @param coord latitude and longitude, or null if the location could not be resolved
         */
        void onLocationResolved(@Nullable double[] coord);
    }

    /**
     * Holds what one timer tick needs to draw a marker; it is built only after geocoding succeeds.
     */
    private class MarkerInfo {
        int markerId;
        double latitude;
        double longitude;
        String title;

        private MarkerInfo(int markerId, double latitude, double longitude, String title) {
            this.markerId = markerId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
        }
    }
}
