/*
 * Handles one record of a data block over the network, reading it with GET, creating it with POST,
 * changing it with PUT and removing it with DELETE. The record lives at the block's default
 * request URL plus an item id set through setDataId. Each verb builds a RecordNetworkRequest
 * through createNetworkRequest, adds the caller's optional listener, stamps the current auth
 * token, calls notifyDataRequested and queues the request on NetworkManager. This block listens to
 * every request it creates. onResponse and onErrorResponse record the outcome on the
 * NetworkRequestInfo kept for that HTTP method, notify observers and dismiss the progress bar
 * shown at creation. While the request URL is empty, no request is built and each verb returns
 * null.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.Response;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.RecordNetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DataItemDataBlock extends DataBlock<NetworkRequest<JSONObject>, JSONObject>
        implements NetworkRequest.NetworkRequestListener<JSONObject> {
    /**
     * Set as mTag and put on every request this block creates.
     */
    private static final String TAG = "dataItem";

    private BlockManager blockManager;
    private String uiBlockId;

    public DataItemDataBlock(@NonNull Context context, @NonNull String blockId,
                             @Nullable Map<String, String> headers,
                             @Nullable Map<String, String> queryStrings) {
        super(context, blockId, null, headers, queryStrings, null, null, false, NetworkRequest.NETWORK_REQUEST_TIMEOUT_IN_MILLIS, NetworkRequest.NETWORK_REQUEST_RETRY_COUNT);
        mTag = TAG;
    }

    /**
     * Appends "/" and the id to the default URL for this block. For example, id 42 gives
     * default/42. This is what gives the request methods a URL to call.
     */
    public void setDataId(String dataId) {
        String requestUrl = String.format("%s/%s", DataBlockHelper.getDefaultRequestUrl(mContext, mBlockId), dataId);
        setRequestUrl(mContext, requestUrl);
    }

    /**
     * Only read by putUiBlockIdQueryString, which turns its numeric tail into the uiblock_id query
     * parameter.
     */
    public void setUiBlockId(String uiBlockId) {
        this.uiBlockId = uiBlockId;
    }

    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    /**
     * The empty-URL check comes before the progress bar is requested, so a request that is never
     * sent leaves no progress bar showing. Timeout, retry count and uiblock_id are written onto
     * the NetworkRequestInfo stored for this HTTP method, not onto a fresh object.
     */
    @Override
    public NetworkRequest<JSONObject> createNetworkRequest(final int requestType,
                                                           final int queryType, @Nullable Object... params) {
        NetworkRequest<JSONObject> networkRequest = null;

        if (TextUtils.isEmpty(getRequestUrl())) {
            return null;
        }

        requestShowProgressBar();

        // The info map must hold an entry for requestType, because the next line uses it directly.
        NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(requestType);
        networkRequestInfo.setTimeoutInMillis(getTimeoutInMillis());
        networkRequestInfo.setRetryCount(getRetryCount());

        putUiBlockIdQueryString(networkRequestInfo);

        if (AlradexLog.DEBUG) {
            AlradexLog.d("request is being created with %s", networkRequestInfo);
        }

        // Only DataItemFieldInfo params are kept. For example, (fieldA, "x", fieldB) gives
        // [fieldA, fieldB], and null params give an empty list.
        List<DataItemFieldInfo> items = new ArrayList<>();
        if (params != null) {
            for (Object param : params) {
                if (param instanceof DataItemFieldInfo) {
                    items.add((DataItemFieldInfo) param);
                }
            }
        }

        networkRequest = new RecordNetworkRequest(mContext, networkRequestInfo, items);
        // The request is initialized before its tag and listener are set.
        networkRequest.initialize();
        networkRequest.setTag(mTag);
        // Adding this block as a listener makes onResponse and onErrorResponse run for every
        // request, alongside any listener the caller adds.
        networkRequest.addListener(this);

        return networkRequest;
    }

    @Override
    public NetworkRequest<JSONObject> query(int queryType, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener) {
        // GET passes no params, so the record is fetched without a field list.
        NetworkRequest<JSONObject> networkRequest = createNetworkRequest(NetworkConstants.Http.Method.GET, NetworkRequest.QUERY_TYPE_NOT_SPECIFIED);
        if (networkRequest != null) {
            if( networkRequestListener != null )
                networkRequest.addListener(networkRequestListener);
            // The token is read from AuthManager just before queuing, so the request carries
            // whoever is signed in at send time.
            applyAuth(networkRequest.getNetworkRequestInfo());
            notifyDataRequested();
            NetworkManager.getInstance(mContext).add(networkRequest);
        }

        return networkRequest;
    }

    @Override
    public NetworkRequest<JSONObject> post(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {
        // POST forwards the caller's params, so the DataItemFieldInfo values among them go into
        // the new RecordNetworkRequest.
        NetworkRequest<JSONObject> networkRequest = createNetworkRequest(NetworkConstants.Http.Method.POST, NetworkRequest.QUERY_TYPE_NOT_SPECIFIED, params);
        if (networkRequest != null) {
            if( networkRequestListener != null )
                networkRequest.addListener(networkRequestListener);
            applyAuth(networkRequest.getNetworkRequestInfo());
            notifyDataRequested();
            NetworkManager.getInstance(mContext).add(networkRequest);
        }

        return networkRequest;
    }

    @Override
    public NetworkRequest<JSONObject> delete(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {
        NetworkRequest<JSONObject> networkRequest = createNetworkRequest(NetworkConstants.Http.Method.DELETE, NetworkRequest.QUERY_TYPE_NOT_SPECIFIED);
        if (networkRequest != null) {
            if( networkRequestListener != null )
                networkRequest.addListener(networkRequestListener);
            applyAuth(networkRequest.getNetworkRequestInfo());
            notifyDataRequested();
            NetworkManager.getInstance(mContext).add(networkRequest);
        }

        return networkRequest;
    }

    @Override
    public NetworkRequest<JSONObject> update(@Nullable NetworkRequest.NetworkRequestListener<JSONObject> networkRequestListener, @Nullable Object... params) {
        // PUT, like POST, forwards the params so the changed fields travel with the request.
        NetworkRequest<JSONObject> networkRequest = createNetworkRequest(NetworkConstants.Http.Method.PUT, NetworkRequest.QUERY_TYPE_NOT_SPECIFIED, params);
        if (networkRequest != null) {
            if( networkRequestListener != null )
                networkRequest.addListener(networkRequestListener);
            applyAuth(networkRequest.getNetworkRequestInfo());
            notifyDataRequested();
            NetworkManager.getInstance(mContext).add(networkRequest);
        }

        return networkRequest;
    }

    /**
     * The method code selects the same NetworkRequestInfo the request was built from, and its
     * status for this URL is marked as success. mDataUpdatedTime uses System.nanoTime, which is
     * only meaningful for comparing against other nanoTime readings, not as a clock time.
     */
    @Override
    public void onResponse(int method, String url, JSONObject jsonObject) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("{ url: %s, response: %s }", url, jsonObject);
        }

        NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(method);
        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.SUCCESS);

        mDataUpdatedTime = System.nanoTime();
        notifyDataUpdated(true, jsonObject, true);
        requestDismissProgressBar();
    }

    @Override
    public void onErrorResponse(int method, String url, Exception exception) {
        NetworkRequestInfo networkRequestInfo = mNetworkRequestInfoMap.get(method);
        String message = mContext.getString(R.string.unknown_error);

        if (AlradexLog.DEBUG) {
            AlradexLog.d("{ url: %s, exception: %s }", url, exception);
        }

        if (exception != null && exception instanceof VolleyError) {
            Response response = ResponseHandler.getErrorResponse(mContext, (VolleyError) exception);
            if (response != null && response.getError() != null) {
                message = response.getError().getMessage();
            }
        }

        ToastUtils.showToast(mContext, message);
        networkRequestInfo.setRequestStatus(url, NetworkConstants.Http.RequestStatus.FAILURE);
        notifyDataUpdated(false, exception, false);
        requestDismissProgressBar();
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public void setData(Object data) {
    }

    @Override
    public void search(@NonNull String query, @NonNull String searchBlockId, @Nullable List<String> fieldNameList) {
    }

    @Override
    public void stopSearching() {
    }

    /**
     * Splits the ui block id on "-" and sends the last piece as uiblock_id only when it is all
     * digits. For example, "list-block-17" sends 17, "17" sends 17, and "list-block" only logs. A
     * null or empty id adds nothing.
     */
    private void putUiBlockIdQueryString(@NonNull NetworkRequestInfo networkRequestInfo) {
        if (!TextUtils.isEmpty(uiBlockId)) {
            String[] tokens = TextUtils.split(uiBlockId, "-");
            if (tokens != null) {
                if ( tokens.length > 0 ) {
                    String lastPart = tokens[tokens.length - 1];
                    if (lastPart.matches("^\\d+$")) {
                        networkRequestInfo.putQueryString("uiblock_id", lastPart);
                    } else {
                        AlradexLog.d("seems not a proper id (%s).", lastPart);
                    }
                }
            }
        }
    }

    /**
     * When no one is signed in, the token is cleared. The info object is kept per method, so
     * without this a token stored by an earlier request would still be sent.
     */
    private void applyAuth(@NonNull NetworkRequestInfo networkRequestInfo) {
        AuthInfo authInfo = AuthManager.getInstance().getAuth();
        if (authInfo != null) {
            networkRequestInfo.setAuthToken(authInfo.getAccessToken());
        } else {
            networkRequestInfo.clearAuthToken();
        }
    }

    @Override
    public String toString() {
        // getData always returns null in this class, so mData prints as null.
        return getClass().getName() + " <mBlockId=" + mBlockId +
                ", mRequestUrl=" + getRequestUrl() +
                ", mUiBlocks=" + getUiBlockList() +
                ", mData=" + getData() +
                ">";
    }

    /**
     * Collects the constructor arguments. build passes context, blockId, headers and queryStrings,
     * and headers and queryStrings may be left null.
     */
    public static class Builder implements com.alradex.android.Builder<DataItemDataBlock> {
        private final Context context;
        private final String blockId;

        private Map<String, String> headers;
        private Map<String, String> queryStrings;
        private DataItemFieldInfo[] fields;

        public Builder(@NonNull Context context, @NonNull String blockId) {
            this.context = context;
            this.blockId = blockId;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder queryStrings(Map<String, String> queryStrings) {
            this.queryStrings = queryStrings;
            return this;
        }

        public Builder fields(DataItemFieldInfo... fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public DataItemDataBlock build() {
            return new DataItemDataBlock(context, blockId, headers, queryStrings);
        }
    }
}
