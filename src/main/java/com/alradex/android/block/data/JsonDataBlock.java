/*
 * Binds a single JSON object from a GET request to its UI blocks. query asks createNetworkRequest
 * for a request, stamps the current auth token, notifies listeners and hands the request to the
 * NetworkManager queue. Because the block registers itself as a listener, the answer comes back to
 * onResponse or onErrorResponse. onResponse converts the payload with handleResponse, stores the
 * models in mItemList, updates the per-method NetworkRequestInfo status and notifies listeners,
 * while getData exposes only the first stored model. The progress bar shown when a request is
 * created is dismissed at the end of either callback.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.DataBlockUtils;
import com.alradex.android.util.ToastUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JsonDataBlock} is a {@link DataBlock} used to bind
 * {@link JSONObject} response data with an UiBlock.
 */
public class JsonDataBlock extends DataBlock<NetworkRequest<JSONObject>, JSONObject> implements NetworkRequest.NetworkRequestListener<JSONObject> {

    /**
     * Models parsed from responses or set through setData. It is null until the first response or
     * setData, and it is appended to across pages unless the request asks for invalidation.
     */
    protected List<BaseModel> mItemList;
    /**
     * Gson target type for handleResponse. When it is null, handleResponse returns an empty list
     * for every response.
     */
    protected final Type mModelClass;
    private BlockManager blockManager;

    /**
     * {@link Builder} for {@link JsonDataBlock}
     */
    public final static class Builder implements com.alradex.android.Builder<JsonDataBlock> {

        private final Context context;
        private final String blockId;
        private Type modelClass;
        private String pipelineId;
        private Map<String, String> headers;
        private Map<String, String> queryStrings;
        private String requestUrl;
        private DataBlock sibling;
        private boolean queryAtStartUp;

        public Builder(@NonNull Context context, @NonNull String blockId) {

            this.context = context;
            this.blockId = blockId;
        }

        public Builder modelClass(Type modelClass) {

            this.modelClass = modelClass;
            return this;
        }

        public Builder pipelineId(String pipelineId) {

            this.pipelineId = pipelineId;
            return this;
        }

        public Builder headers(Map<String, String> headers) {

            this.headers = headers;
            return this;
        }

        public Builder queryStrings(Map<String, String> queryStrings) {

            this.queryStrings = queryStrings;
            return this;
        }

        public Builder requestUrl(String requestUrl) {

            this.requestUrl = requestUrl;
            return this;
        }

        public Builder sibling(DataBlock sibling) {

            this.sibling = sibling;
            return this;
        }

        public Builder queryAtStartUp(boolean queryAtStartUp) {

            this.queryAtStartUp = queryAtStartUp;
            return this;
        }

        @Override
        public JsonDataBlock build() {

            // Passes queryAtStartUp exactly as set, which is false when the setter was never
            // called, whereas the three-argument constructor passes true.
            return new JsonDataBlock(context, blockId, modelClass, pipelineId, headers, queryStrings, requestUrl, sibling, queryAtStartUp);
        }
    }

    public JsonDataBlock(@NonNull Context context,
                         @NonNull String blockId,
                         @Nullable Type modelClass) {

        // Leaves pipeline, headers, query strings, URL and sibling null, and asks for a query at
        // startup.
        this(context, blockId, modelClass, null, null, null, null, null, true);
    }

    public JsonDataBlock(@NonNull Context context,
                         @NonNull String blockId,
                         @Nullable Type modelClass,
                         @Nullable String pipelineId,
                         @Nullable Map<String, String> headers,
                         @Nullable Map<String, String> queryStrings,
                         @Nullable String requestUrl,
                         @Nullable DataBlock sibling,
                         boolean queryAtStartUp) {

        // Timeout and retry count come from the library defaults, and createNetworkRequest copies
        // them into each request's info.
        super(context, blockId, pipelineId, headers, queryStrings, requestUrl, sibling, queryAtStartUp, NetworkRequest.NETWORK_REQUEST_TIMEOUT_IN_MILLIS, NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        mModelClass = modelClass;
    }

    @Override
    public BlockManager getBlockManager() {

        return blockManager;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {

        this.blockManager = blockManager;
    }

    @Override
    public NetworkRequest<JSONObject> createNetworkRequest(int method, int queryType, @Nullable Object... params) {

        JsonNetworkRequest request;

        // Returns null, so nothing is sent, when no request URL is set or when a GET has already
        // reached the last page. Otherwise the NetworkRequestInfo kept for this HTTP method is
        // reused, with its query type, timeout, retry count and uiblock_id refreshed.
        if (TextUtils.isEmpty(getRequestUrl())) {

            request = null;
        } else if (method == Request.Method.GET && mNetworkRequestInfoMap.get(method).arrivedAtTheLastPage()) {

            request = null;
        } else {
            // The progress bar is requested only when a request is actually built, pairing it with
            // the requestDismissProgressBar call at the end of onResponse or onErrorResponse.
            requestShowProgressBar();

            NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(method);
            networkRequestInfo.setQueryType(queryType);
            networkRequestInfo.setTimeoutInMillis(getTimeoutInMillis());
            networkRequestInfo.setRetryCount(getRetryCount());

            putUiBlockIdQueryString(networkRequestInfo);

            if (AlradexLog.DEBUG) {

                AlradexLog.d("request is being created with %s", networkRequestInfo);
            }

            request = new JsonNetworkRequest(mContext, null, networkRequestInfo);

            request.initialize();
            // This block is added as a listener here, before query adds the caller's listener, so
            // the block's own callbacks are registered first.
            request.addListener(this);
        }

        return request;
    }

    /**
     * Queries{GET} the remote resources.
     */
    @Override
    public NetworkRequest<JSONObject> query(int queryType, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener) {

        NetworkRequest<JSONObject> request = createNetworkRequest(Request.Method.GET, queryType);

        // A null request means nothing was sent: no listener is attached, no data-requested notice
        // goes out and null is returned to the caller.
        if (request != null) {

            if (networkRequestListener != null)
                request.addListener(networkRequestListener);

            NetworkRequestInfo networkRequestInfo = request.getNetworkRequestInfo();

            final AuthInfo authInfo = AuthManager.getInstance().getAuth();

            // The info object is reused across requests of the same method, so the token is
            // cleared when no one is signed in. Otherwise a token from an earlier request would
            // still be attached.
            if (authInfo != null) {
                networkRequestInfo.setAuthToken(authInfo.getAccessToken());
            } else {
                networkRequestInfo.clearAuthToken();
            }

            // Listeners are told a request is under way before it is queued.
            notifyDataRequested();

            NetworkManager.getInstance(mContext).add(request);
        }

        return request;
    }

    @Override
    public NetworkRequest<JSONObject> post(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {

        return null;
    }

    @Override
    public NetworkRequest<JSONObject> delete(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {

        return null;
    }

    @Override
    public NetworkRequest<JSONObject> update(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {

        return null;
    }

    /**
     * Adds the id of the first {@link RecyclerBlock} to the query strings of the request.
     *
     * @param networkRequestInfo a {@link NetworkRequestInfo} object.
     */
    private void putUiBlockIdQueryString(NetworkRequestInfo networkRequestInfo) {

        // Only the first RecyclerBlock in the UI block list counts. If none is bound, the request
        // carries no uiblock_id.
        UiBlock recyclerBlock = findRecyclerBlock();

        if (recyclerBlock != null) {

            String uiBlockId = DataBlockUtils.refineBlockId(recyclerBlock.getBlockId(), null);

            // An id that refines to empty is logged and left out, rather than sent as an empty
            // value.
            if (TextUtils.isEmpty(uiBlockId)) {

                AlradexLog.d("seems not a proper id (%s).", recyclerBlock);
            } else {

                networkRequestInfo.putQueryString("uiblock_id", uiBlockId);
            }
        }
    }

    /**
     * Finds {@link RecyclerBlock}.
     *
     * @return a {@link UiBlock} object or {@code null}.
     */
    private UiBlock findRecyclerBlock() {

        UiBlock recyclerBlock = null;

        // Scans in list order and stops at the first match, so with two recycler blocks the later
        // one is ignored.
        for (UiBlock uiBlock : getUiBlockList()) {

            if (uiBlock instanceof RecyclerBlock) {

                recyclerBlock = uiBlock;
                break;
            }
        }

        return recyclerBlock;
    }

    /**
     * Handles a response from the server.
     *
     * @param requestType a request type the response belongs to.
     * @param url         a url to be requested.
     * @param response    a response.
     */
    @Override
    public void onResponse(int requestType, String url, JSONObject response) {

        NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(requestType);

        // An invalidating request replaces the whole list with this response's models. It marks
        // SUCCESS even when the response held nothing, which leaves mItemList empty.
        if (networkRequestInfo.needInvalidate()) {

            networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.SUCCESS);

            mItemList = handleResponse(response);

            if (AlradexLog.DEBUG) {

                AlradexLog.d("invalidated handled item size: %d", mItemList.size());
            }
        } else {

            // Otherwise the page is appended. For example, 20 stored items plus a 10-item page
            // give 30. An empty page keeps the 20 items and marks the URL EMPTY instead of
            // SUCCESS.
            List<BaseModel> itemList = handleResponse(response);

            if (AlradexLog.DEBUG) {

                AlradexLog.d("handled item size: %s, previous list size: %d", itemList.size(),
                        (mItemList == null) ? 0 : mItemList.size());
            }

            if (itemList.isEmpty()) {

                networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.EMPTY);
            } else {

                if (mItemList == null) {

                    mItemList = new ArrayList<>();
                }

                mItemList.addAll(itemList);

                networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.SUCCESS);
            }
        }

        // nanoTime gives a monotonic stamp of the last change that is unaffected by wall-clock
        // changes.
        mDataUpdatedTime = System.nanoTime();

        // Sends getData, which for this class is the first stored model, and tells listeners
        // whether the old data was replaced.
        notifyDataUpdated(true, getData(), networkRequestInfo.needInvalidate());

        // we will check if we need to dismiss the previously displayed progress bar.
        requestDismissProgressBar();
    }

    /**
     * Handles an error response from the server.
     *
     * @param requestType a request type the response belongs to.
     * @param url         a url to be requested.
     * @param error       an error.
     */
    @Override
    public void onErrorResponse(int requestType, String url, Exception error) {

        NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(requestType);

        // Default message shown when the error carries no readable server body.
        String reason = mContext.getString(R.string.unknown_error);

        if (AlradexLog.DEBUG) {

            AlradexLog.d("onErrorResponse{ url: %s, exception: %s }", url, error);
        }

        // Only Volley errors carry a body that ResponseHandler can turn into a Response. Its Error
        // message replaces the default when one is present.
        if (error != null && error instanceof VolleyError) {

            Response errorResponse = ResponseHandler.getErrorResponse(mContext, (VolleyError) error);

            if (errorResponse != null && errorResponse.getError() != null) {

                reason = errorResponse.getError().getMessage();
            }
        }

        ToastUtils.showToast(mContext, reason);

        // The URL is marked FAILURE, and listeners receive the exception itself as data, with the
        // success flag false and no invalidation.
        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.FAILURE);

        notifyDataUpdated(false, error, false);

        // we will check if we need to dismiss the previously displayed progress bar.
        requestDismissProgressBar();
    }

    /**
     * Handles the response.
     *
     * @param response a JSONObject type response.
     * @return a {@link List} of {@link BaseModel} objects.
     */
    @NonNull
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        // Expects the model under the top-level "data" object, so {"data": {...}} yields a
        // one-item list. A missing or non-object "data" is logged and yields an empty list, as do
        // a null response and a null model type.
        List<BaseModel> itemList = new ArrayList<>();

        if (response != null && mModelClass != null) {

            try {
                JSONObject result = response.getJSONObject("data");
                BaseModel model = new Gson().fromJson(result.toString(), mModelClass);
                // Each parsed model is linked back to this block.
                model.setDataBlock(this);

                itemList.add(model);

            } catch (JSONException exception) {

                AlradexLog.e(exception, "cannot handle the response.");
            }
        }

        return itemList;
    }

    @Override
    @Nullable
    public Object getData() {
        // Only the first model is exposed. Returns null while nothing is stored.
        return (mItemList != null && !mItemList.isEmpty()) ? mItemList.get(0) : null;
    }

    /**
     * Sets arbitrary data directly to this {@link DataBlock}.
     *
     * @param data arbitrary data that is set to this {@link DataBlock} directly.
     */
    @Override
    public void setData(Object data) {
        // Only BaseModel values are accepted. Anything else, including null, is ignored without
        // notice.
        if (data != null && data instanceof BaseModel) {
            Object result = getData();

            // Setting a model equal to the current first item changes nothing. Otherwise the list
            // is reduced to this one model and listeners are told the data was replaced.
            if (result == null || !result.equals(data)) {
                if (mItemList != null) {
                    mItemList.clear();
                } else {
                    mItemList = new ArrayList<>(1);
                }
                BaseModel model = (BaseModel) data;
                model.setDataBlock(this);
                mItemList.add(model);

                mDataUpdatedTime = System.nanoTime();
                notifyDataUpdated(true, model, true);
            }
        }
    }

    /**
     * Searching is not supported; does nothing.
     *
     * @param value       a {@link String} value.
     * @param uiBlockId   a {@link UiBlock#getBlockId()}.
     * @param filterNames a {@link List} of {@link String}
     *                    whose items are used to filter other fields.
     */
    @Override
    public void search(@NonNull String value, @NonNull String uiBlockId, @Nullable List<String> filterNames) {

    }

    /**
     * Searching is not supported; does nothing.
     */
    @Override
    public void stopSearching() {

    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getName());
        builder.append(" <mBlockId=");
        builder.append(mBlockId);
        builder.append(", mRequestUrl=");
        builder.append(getRequestUrl());
        builder.append(", mUiBlockList=");
        builder.append(getUiBlockList());
        builder.append(", mData=");
        builder.append(getData());
        builder.append(", mModelClass=");
        builder.append(mModelClass);
        builder.append(">");

        return builder.toString();
    }
}
