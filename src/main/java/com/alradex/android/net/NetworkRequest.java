package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.android.volley.Request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one lazily created Volley request and the listeners its callbacks notify. Subclasses must
 * live in this package to implement createRequest.
 */
public abstract class NetworkRequest<T> {

    // default request types that might be executed.
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({QUERY_TYPE_NOT_SPECIFIED, QUERY_TYPE_LOAD, QUERY_TYPE_LOAD_PAGE})
    public @interface QueryType {
    }

    /** Default time limit for this network request to be processed.  */
    public static final int NETWORK_REQUEST_TIMEOUT_IN_MILLIS = 5000;
    /** Default retry count for this network request to be failed. */
    public static final int NETWORK_REQUEST_RETRY_COUNT = 1;

    public static final int QUERY_TYPE_NOT_SPECIFIED = -1;
    public static final int QUERY_TYPE_LOAD = 0;
    public static final int QUERY_TYPE_LOAD_PAGE = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Request.Method.DEPRECATED_GET_OR_POST, Request.Method.GET, Request.Method.POST,
            Request.Method.PUT, Request.Method.DELETE, Request.Method.HEAD,
            Request.Method.OPTIONS, Request.Method.TRACE, Request.Method.PATCH})
    public @interface RequestMethod {
    }

    /**
     * QUERY_TYPE_NOT_SPECIFIED, and any value not listed, map to "Unknown".
     */
    public static String getQueryTypeAsString(@QueryType final int queryType) {

        final String asString;
        switch (queryType) {
            case QUERY_TYPE_LOAD: {
                asString = "LOAD";
                break;
            }
            case QUERY_TYPE_LOAD_PAGE: {
                asString = "LOAD PAGE";
                break;
            }
            default: {
                asString = "Unknown";
                break;
            }
        }

        return asString;
    }

    protected final Context mContext;
    protected final NetworkRequestInfo mNetworkRequestInfo;
    protected Request<T> mRequest;

    private final List<NetworkRequestListener<T>> listeners = new ArrayList<>();
    private boolean initialized = false;

    public NetworkRequest(@NonNull final Context context,
                          @NonNull final NetworkRequestInfo networkRequestInfo) {
        mContext = context;
        mNetworkRequestInfo = networkRequestInfo;
    }

    /**
     * Initializes network request for creating an actual network
     */
    public void initialize() {

        if (!URLUtil.isNetworkUrl(mNetworkRequestInfo.getUrl())) {
            throw new IllegalArgumentException("valid network url MUST be present.");
        }

        // Calling initialize again builds a new request and replaces mRequest, so later setTag and
        // cancel act only on the new one.
        final Request<T> request = createRequest(mNetworkRequestInfo);
        if (request != null) {
            mRequest = request;
            initialized = true;

        } else {
            // should not reach here.
            throw new IllegalStateException("cannot create a network request.");
        }
    }

    /**
     * force creating actual request.
     *
     * @return any requests to be executed.
     */
    @Nullable
    protected Request<T> getRequest() {

        // create initially.
        if (!initialized) {
            // Created once. Later calls return the same request.
            initialize();
        }

        return mRequest;
    }

    @QueryType
    public int getQueryType() {
        return mNetworkRequestInfo.getQueryType();
    }

    /**
     * @return network request information.
     */
    public final NetworkRequestInfo getNetworkRequestInfo() {
        return mNetworkRequestInfo;
    }

    /**
     * To be used for calling back results and errors for a network request executed.
     *
     * @param listener will be notified.
     */
    public void addListener(@NonNull final NetworkRequestListener<T> listener) {

        // synchronize to prevent race condition
        synchronized (listeners) {
            // Duplicates are allowed, so a listener added twice is notified twice. removeListener
            // drops only one occurrence.
            listeners.add(listener);
        }
    }

    /**
     * @return a list of listeners that might interests into this request
     */
    @NonNull
    public List<NetworkRequestListener<T>> getListenerList() {

        // synchronize to prevent race condition
        synchronized (listeners) {
            return listeners;
        }
    }

    /**
     * detach listener from executing network request.
     *
     * @param listener will be removed.
     */
    public void removeListener(@NonNull NetworkRequestListener<T> listener) {

        // synchronize to prevent race condition
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Removes all listeners from current request.
     */
    public void clearListenerList() {

        // synchronize to prevent race condition
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Sets a tag on the underlying request, e.g. to cancel it later by tag.
     *
     * @param tag will be set on this request.
     */
    public void setTag(final Object tag) {

        // Before the request exists (via getRequest, initialize or NetworkManager.add) the tag is
        // dropped, not stored.
        if (mRequest != null) {
            mRequest.setTag(tag);
        }
    }

    /**
     * Cancels underlying request if it is executing.
     */
    public void cancel() {

        // Does nothing before the request is created or after it is first cancelled.
        if ((mRequest != null) && (!mRequest.isCanceled())) {

            mRequest.cancel();
        }
    }

    /**
     * @return true only if this request is cancelled (via calling cancel) while executing
     */
    public boolean isCancelled() {
        // False before the request is created.
        return (mRequest != null) && (mRequest.isCanceled());
    }

    /**
     * Must not return null, or initialize throws IllegalStateException.
     */
    abstract Request<T> createRequest(@NonNull final NetworkRequestInfo networkRequestInfo);

    /**
     * Networking request listener that will be notified of the response.
     */
    public interface NetworkRequestListener<T> {
        void onResponse(@RequestMethod int method, @NonNull String url, @NonNull T response);

        void onErrorResponse(@RequestMethod int method, @NonNull String url, @Nullable Exception e);
    }
}
