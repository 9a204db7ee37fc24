package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 *
 * manager for dealing with all requests associated with network with.
 *
 */
public final class NetworkManager {

    /**
     * One queue for the process. The context of the first getInstance call creates it, and later
     * contexts are ignored.
     */
    private static NetworkManager instance;
    private final RequestQueue requestQueue;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized NetworkManager getInstance(@NonNull final Context context) {

        if (instance == null) {
            instance = new NetworkManager(context);
        }

        return instance;
    }

    private NetworkManager(@NonNull final Context context) {
        // Volley.newRequestQueue already starts the dispatchers. Calling start() on a running
        // queue stops and restarts them, so it is needed only after stop().
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Starts the dispatchers in this queue.
     */
    public void start() {
        requestQueue.start();
    }

    /**
     * Stops cache dispatcher and network dispatchers
     */
    public void stop() {
        requestQueue.stop();
    }

    /**
     * Cancels all requests in this queue for which the given filter applies.
     * @param filter
     *         The filtering function to use
     */
    public void cancelAll(@NonNull final RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    /**
     * Convenience method for canceling all requests for a given tag.
     *
     * @param tag
     *         The tag that was used on requests to be canceled
     */
    public void cancelAll(@NonNull final Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Adds the underlying request of a network request to the dispatch queue.
     *
     * @param request
     *         The request to service
     * @return The underlying request that was added, or null if there is none
     */
    public <T> Request<T> add(@NonNull final NetworkRequest<T> request) {
        // getRequest builds the Volley request on first use and throws IllegalArgumentException
        // for a URL that is not http or https. Both calls return the same request.
        return (request.getRequest() != null) ? requestQueue.add(request.getRequest()) : null;
    }

    /**
     * Adds a {@link RequestQueue.RequestFinishedListener}. Note: All requests added via {@link #add} will call back to any listeners
     * added through this method;
     *
     * @param listener
     *         the new listener to be attached
     */
    public <T> void addRequestFinishedListener(@NonNull final RequestQueue.RequestFinishedListener<T> listener) {
        requestQueue.addRequestFinishedListener(listener);
    }

    /**
     * Remove a {@link RequestQueue.RequestFinishedListener}.
     *
     * @param listener
     *         the attached listener to be removed
     */
    public <T> void removeRequestFinishedListener(@NonNull final RequestQueue.RequestFinishedListener<T> listener) {
        requestQueue.removeRequestFinishedListener(listener);
    }
}
