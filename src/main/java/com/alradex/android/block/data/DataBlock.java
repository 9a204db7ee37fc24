/*
 * Base class for a data source that builds typed network requests for a block and reports results
 * to attached UI blocks and status listeners. The constructor creates one NetworkRequestInfo per
 * HTTP method (GET, POST, DELETE, PUT) from the same URL, headers and query strings. It then
 * points all four at the request URL, falling back to a default URL built from the block id, and
 * adds the pipeline id to the GET request only. Creating requests, holding data and searching are
 * left to subclasses. They use notifyDataRequested and notifyDataUpdated to fan status out to
 * listeners, and requestShowProgressBar and requestDismissProgressBar to drive the hosting
 * activity's progress bar. Writes to the UI block and listener lists synchronize on the list
 * itself.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.Block;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T1 is the request type that createNetworkRequest returns, and T2 is the result type that request
 * carries; T2 also parameterizes Transaction.
 */
public abstract class DataBlock<T1 extends NetworkRequest<T2>, T2> implements Block, Transaction<T2> {

    /**
     * A listener for when a UI mBlock is added to this data mBlock.
     */
    public interface OnUiBlockAddListener {
        void onAdd(UiBlock uiBlock);
    }

    /**
     * A listener for when data items become changed.
     */
    public interface StatusChangeListener {
        void onDataRequested();
        void onDataUpdated(boolean success, Object data, boolean invalidated);
    }

    protected final String mBlockId;
    /**
     * Never null: the constructor turns a null pipeline id into an empty string, which also keeps
     * the pipeline_id query parameter off.
     */
    protected final String mPipelineId;
    private final DataBlock sibling;
    protected final Context mContext;
    /**
     * Starts at 0 and is not updated anywhere in this class.
     */
    protected long mDataUpdatedTime;
    /**
     * Tag that cancel passes to NetworkManager.cancelAll; while it is null, cancel does nothing.
     */
    protected String mTag;
    /**
     * Keyed by the NetworkConstants.Http.Method constants. The constructor fills GET, POST, DELETE
     * and PUT, so lookups for those four find an entry and any other key returns null.
     */
    protected final Map<Integer, NetworkRequestInfo> mNetworkRequestInfoMap = new HashMap<>();

    /**
     * getUiBlock returns the first entry whose id matches, so a later UI block with a duplicate id
     * is never found by id.
     */
    private final List<UiBlock> uiBlockList = new ArrayList<>();
    private final List<StatusChangeListener> statusChangeListeners = new ArrayList<>();
    private final List<OnUiBlockAddListener> onUiBlockAddListeners = new ArrayList<>();

    private boolean queryAtStartup;
    private String requestUrl;
    private int timeoutInMillis;
    private int retryCount;
    private boolean progressBarEnabled;
    private int progressTitleResId;
    private int progressDescResId;
    private int progressType;
    private AlradexBaseActivity.OnProgressCancelListener progressCancelListener;
    /**
     * volatile so that isInSearchMode reads the latest value across threads; this class only sets
     * it to false in the constructor.
     */
    volatile boolean searchMode;
    /**
     * Starts null and is exposed through getUiBlockIdInSearchMode.
     */
    String uiBlockIdInSearchMode;

    public DataBlock(@NonNull Context context, @NonNull String blockId) {
        // No pipeline, headers, query strings, explicit URL or sibling are given, so the request
        // URL falls back to the default built from blockId.
        this(context, blockId, null, null, null, null, null);
    }

    public DataBlock(@NonNull Context context,
                     @NonNull String blockId,
                     @Nullable String pipelineId,
                     @Nullable Map<String, String> headers,
                     @Nullable Map<String, String> queryStringMap,
                     @Nullable String requestUrl,
                     @Nullable DataBlock sibling) {

        // Delegates with queryAtStartup set to true and with the default timeout and retry count
        // from NetworkRequest.
        this(context, blockId, pipelineId, headers, queryStringMap, requestUrl,
                sibling, true, NetworkRequest.NETWORK_REQUEST_TIMEOUT_IN_MILLIS, NetworkRequest.NETWORK_REQUEST_RETRY_COUNT);
    }

    public DataBlock(@NonNull Context context,
                     @NonNull String blockId,
                     @Nullable String pipelineId,
                     @Nullable Map<String, String> headers,
                     @Nullable Map<String, String> queryStringMap,
                     @Nullable String requestUrl,
                     @Nullable DataBlock sibling,
                     boolean queryAtStartup,
                     int timeoutInMillis,
                     int retryCount) {

        mContext = context;
        mBlockId = blockId;
        mPipelineId = pipelineId == null ? "" : pipelineId;
        this.sibling = sibling;
        this.queryAtStartup = queryAtStartup;
        this.timeoutInMillis = timeoutInMillis;
        this.retryCount = retryCount;
        searchMode = false;
        uiBlockIdInSearchMode = null;
        mDataUpdatedTime = 0;
        // mPipelineId must be assigned before this call because initNetworkRequestInfo reads it;
        // if it were still null, the pipeline_id parameter would be silently skipped.
        initNetworkRequestInfo(context, blockId, requestUrl, headers, queryStringMap);
        // Defaults to a spinner titled with getting_data and no description; whether that enables
        // the bar is decided by the test in setProgressBarEnabled.
        setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.getting_data, 0);
    }

    private void initNetworkRequestInfo(@NonNull Context context,
                                        @NonNull String blockId,
                                        @Nullable String url,
                                        @Nullable Map<String, String> headers,
                                        @Nullable Map<String, String> queryStringMap) {

        // All four infos receive the same headers and query-string arguments; only GET later gets
        // the pipeline_id entry.
        mNetworkRequestInfoMap.put(NetworkConstants.Http.Method.GET,
                new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, url, headers, queryStringMap));
        mNetworkRequestInfoMap.put(NetworkConstants.Http.Method.POST,
                new NetworkRequestInfo(context, NetworkConstants.Http.Method.POST, url, headers, queryStringMap));
        mNetworkRequestInfoMap.put(NetworkConstants.Http.Method.DELETE,
                new NetworkRequestInfo(context, NetworkConstants.Http.Method.DELETE, url, headers, queryStringMap));
        mNetworkRequestInfoMap.put(NetworkConstants.Http.Method.PUT,
                new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, headers, queryStringMap));

        // A null or empty url falls back to the base URL plus "/datablock/" plus blockId.
        // setRequestUrl then stores the result and pushes it to all four infos, overwriting the
        // url they were built with.
        setRequestUrl(context, TextUtils.isEmpty(url) ? DataBlockHelper.getDefaultRequestUrl(context, blockId) : url);

        if (!TextUtils.isEmpty(mPipelineId)) {
            // Only the GET request carries the pipeline id, so POST, PUT and DELETE are sent
            // without it.
            mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.GET).putQueryString("pipeline_id", mPipelineId);
        }
    }

    @NonNull
    @Override
    public Context getContext() {
        return mContext;
    }

    public void addOnUiBlockAddListener(@NonNull OnUiBlockAddListener listener) {
        synchronized (onUiBlockAddListeners) {
            onUiBlockAddListeners.add(listener);
        }
    }

    public void addListener(@NonNull StatusChangeListener listener) {
        synchronized (statusChangeListeners) {
            statusChangeListeners.add(listener);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter which listeners
     * the notify methods call.
     */
    @NonNull
    public List<StatusChangeListener> getListenerList() {
        synchronized (statusChangeListeners) {
            return this.statusChangeListeners;
        }
    }

    public void removeListener(@NonNull StatusChangeListener listener) {
        synchronized (statusChangeListeners) {
            statusChangeListeners.remove(listener);
        }
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    @NonNull
    @Override
    public String getBlockId() { return mBlockId; }

    public String getPipelineId() {
        return mPipelineId;
    }

    public DataBlock getSibling() {
        return sibling;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    /**
     * Relies on all four method entries existing, which the constructor guarantees; every HTTP
     * verb therefore targets the same URL.
     */
    public void setRequestUrl(@NonNull Context context, @NonNull String requestUrl) {
        this.requestUrl = requestUrl;
        mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.GET).setUrl(requestUrl);
        mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.POST).setUrl(requestUrl);
        mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.PUT).setUrl(requestUrl);
        mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.DELETE).setUrl(requestUrl);
    }

    @NonNull
    public List<UiBlock> getUiBlockList() {
        return uiBlockList;
    }

    /**
     * Linear scan that returns null when nothing matches. TextUtils.equals treats two nulls as
     * equal, so a null id matches a UI block whose id is null.
     */
    public UiBlock getUiBlock(String uiBlockId) {
        for (UiBlock uiBlock : uiBlockList) {
            if (TextUtils.equals(uiBlock.getBlockId(), uiBlockId)) {
                return uiBlock;
            }
        }
        return null;
    }

    /**
     * Clean up resources.
     */
    @Override
    public void cleanUp() {
        synchronized (onUiBlockAddListeners) {
            onUiBlockAddListeners.clear();
        }

        synchronized (statusChangeListeners) {
            statusChangeListeners.clear();
        }
    }

    /**
     * Add {@code UiBlock} to listen for status changed in this data mBlock.
     *
     * @param uiBlock the mBlock that will be added. It is also used for callback if data changed.
     */
    public void addUiBlock(@NonNull UiBlock uiBlock) {
        // The UI block is appended even if it is already present, and every add notifies each
        // OnUiBlockAddListener, so adding the same block twice notifies twice.
        synchronized (uiBlockList) {
            uiBlockList.add(uiBlock);
        }

        synchronized (onUiBlockAddListeners) {
            for (OnUiBlockAddListener listener : onUiBlockAddListeners) {
                listener.onAdd(uiBlock);
            }
        }
    }

    /**
     * Callbacks run while holding the list's lock. A listener must not add or remove listeners
     * from inside its callback, because modifying the list mid-iteration throws
     * ConcurrentModificationException.
     */
    protected void notifyDataRequested() {
        synchronized (statusChangeListeners) {
            for (StatusChangeListener listener : statusChangeListeners) {
                listener.onDataRequested();
            }
        }
    }

    /**
     * Each listener receives exactly the three values passed in, in registration order, under the
     * same lock rule as notifyDataRequested.
     */
    protected void notifyDataUpdated(boolean succeeded, Object data, boolean invalidated) {
        synchronized (statusChangeListeners) {
            for (StatusChangeListener listener : statusChangeListeners) {
                listener.onDataUpdated(succeeded, data, invalidated);
            }
        }
    }

    public long getDataUpdatedTime() {
        return mDataUpdatedTime;
    }

    public boolean isInSearchMode() {
        return searchMode;
    }

    public String getUiBlockIdInSearchMode() {
        return uiBlockIdInSearchMode;
    }

    @Override
    public int getTimeoutInMillis() {
        return timeoutInMillis;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    public abstract T1 createNetworkRequest(int method, int queryType, @Nullable Object... params);

    public abstract void setData(Object data);

    public abstract Object getData();

    public abstract void search(@NonNull String query, @NonNull String uiBlockId, @Nullable List<String> fieldNameList);

    public abstract void stopSearching();

    /**
     * Shorthand for the GET entry, which the constructor always creates.
     */
    @NonNull
    public NetworkRequestInfo getNetworkRequestInfo() {
        return mNetworkRequestInfoMap.get(NetworkConstants.Http.Method.GET);
    }

    @Nullable
    public NetworkRequestInfo getNetworkRequestInfo(int method) { return mNetworkRequestInfoMap.get(method); }

    /**
     * Calls reset on each method's info; what reset clears is defined by NetworkRequestInfo.
     */
    public void resetNetworkRequestInfo() {
        for (NetworkRequestInfo networkRequestInfo : mNetworkRequestInfoMap.values()) {
            networkRequestInfo.reset();
        }
    }

    public void setQueryAtStartup(boolean queryAtStartup) {
        this.queryAtStartup = queryAtStartup;
    }

    public boolean queryAtStartup() {
        return queryAtStartup;
    }

    public void setProgressBarEnabled(int type, int titleResId, int descResId) {
        setProgressBarEnabled(type, titleResId, descResId, null);
    }

    /**
     * Enables the bar when either of the two low bits of type is set, or when both resource ids
     * are positive. For example, type 0 with title 5 and description 0 leaves it off, while type 1
     * turns it on whatever the resources are. The settings are stored even when the bar ends up
     * disabled.
     */
    public void setProgressBarEnabled(int type, int titleResId, int descResId,
                                      AlradexBaseActivity.OnProgressCancelListener listener) {
        // the data block lets its UI blocks show a progress bar while requesting data
        progressBarEnabled = (type & 3) > 0 || (titleResId > 0 && descResId > 0);
        progressType = type;
        progressTitleResId = titleResId;
        progressDescResId = descResId;
        progressCancelListener = listener;
    }

    /**
     * Clears only the flag; the stored type, resources and cancel listener are kept.
     */
    public void setProgressBarDisabled() {
        progressBarEnabled = false;
    }

    protected void requestShowProgressBar() {
        requestShowProgressBar(NetworkConstants.Http.Method.GET);
    }

    protected void requestShowProgressBar(int method) {
        // The info for method must exist, since canShowProgressBar dereferences it; the four
        // methods the constructor registers satisfy this.
        boolean canShow = canShowProgressBar(mNetworkRequestInfoMap.get(method));
        if (AlradexLog.DEBUG) {
            AlradexLog.d("progress bar is used? %s, can show progress bar? %s", progressBarEnabled, canShow);
        }
        // Shows the bar only if the query allows it, the bar is enabled, and the block manager has
        // an activity that is not finishing; otherwise it does nothing.
        if (canShow && progressBarEnabled) {
            BlockManager blockManager = getBlockManager();
            if (blockManager != null) {
                AlradexBaseActivity activity = blockManager.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.requestShowProgressBar(progressType, progressTitleResId, progressDescResId, progressCancelListener);
                }
            }
        }
    }

    // only the first page of a list query or a record query shows a progress bar
    private boolean canShowProgressBar(NetworkRequestInfo networkRequestInfo) {
        // For example, QUERY_TYPE_LOAD_PAGE at page 0 shows the bar while page 1 or later does
        // not, QUERY_TYPE_LOAD always shows it, and any other query type never does.
        return (networkRequestInfo.getQueryType() == NetworkRequest.QUERY_TYPE_LOAD_PAGE
                && networkRequestInfo.getPage() < 1)
                || networkRequestInfo.getQueryType() == NetworkRequest.QUERY_TYPE_LOAD;
    }

    /**
     * Unlike showing, dismissal ignores query type and page, so it reaches the activity whenever
     * the bar is enabled and an activity is available.
     */
    protected void requestDismissProgressBar() {
        if (progressBarEnabled) {
            BlockManager blockManager = getBlockManager();
            if (blockManager != null) {
                AlradexBaseActivity activity = blockManager.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.requestDismissProgressBar(false);
                }
            }
        }
    }

    public void cancel() {
        // Acts only once setTag has set a tag; all requests NetworkManager holds under that tag
        // are cancelled.
        if (mTag != null) {
            NetworkManager.getInstance(getContext()).cancelAll(mTag);
        }
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // For example, a block with id news yields its fully qualified class name followed by "
        // (news)".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mBlockId=" + mBlockId + ", mPipelineId=" + mPipelineId
                + ", mUiBlockList=" + uiBlockList + ", mListenerList=" + statusChangeListeners
                + ", mNetworkRequestInfoMap=" + mNetworkRequestInfoMap + ">";
    }
}
