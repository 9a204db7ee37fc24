/*
 * Builds the network requests for the commerce endpoints (deal, cart, orders) and turns their JSON
 * responses into model objects. Each request builder follows the same steps: it forms a URL under
 * Utils.getBaseUrl(context), wraps it in a NetworkRequestInfo with an HTTP method and the default
 * retry count, and creates a JSON or text-multipart request. The listener is attached only when it
 * is not null. Each parser reads the response's "data" object and hands it to a new Gson instance.
 * It returns null when that object cannot be read. The class keeps no state, so its methods can be
 * called in any order.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.constants.AlradexServiceConstants;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.service.commerce.CartData;
import com.alradex.android.service.commerce.CartDeal;
import com.alradex.android.service.commerce.Deal;
import com.alradex.android.service.commerce.OrderHistoryDetail;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceUtils {

    /**
     * Maps an order status code to a color resource. The nine listed statuses share the
     * orderStatusFinished color, and every other code, including an unknown one, falls through to
     * orderStatusNotFinished.
     */
    public static int getColorForOrderStatus(final Context context, final int status) {
        int color;
        switch (status) {
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_WAITING_DEPOSIT:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PAYMENT_FINISHED:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PREPARING_PRODUCTS:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_CANCEL_REQUESTED:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_CANCEL_PENDED:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING_FINISHED:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_RETURN_REQUESTED:
            case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_RETURN_PENDED:
                // Passing null as the theme reads the color without resolving theme attributes.
                color = ResourcesCompat.getColor(context.getResources(), R.color.orderStatusFinished, null);
                break;

            default:
                color = ResourcesCompat.getColor(context.getResources(), R.color.orderStatusNotFinished, null);
                break;
        }
        return color;
    }

    /**
     * Unwraps the "data" object of a deal response into a Deal. If "data" is missing or is not an
     * object, getJSONObject throws JSONException, which is logged and turns into a null return, so
     * callers must check for null.
     */
    public static Deal getDealData(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), Deal.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    /**
     * Same parsing path as getDealData, but the "data" object becomes a CartData.
     */
    public static CartData getCartData(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), CartData.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    /**
     * Same parsing path as getDealData, but the "data" object becomes a CartDeal.
     */
    public static CartDeal getCartDeal(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), CartDeal.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    /**
     * Same parsing path as getDealData, but the "data" object becomes an OrderHistoryDetail.
     */
    public static OrderHistoryDetail getOrderHistoryDetail(@NonNull JSONObject src) {
        try {
            JSONObject data = src.getJSONObject("data");
            if (data != null) {
                return new Gson().fromJson(data.toString(), OrderHistoryDetail.class);
            }
        } catch (JSONException e) {
            AlradexLog.e(e, "failed to parse.");
        }

        return null;
    }

    /**
     * Builds a GET for one item's deal. For example, dataBlockId "7" and dataId "3" give
     * "<base>/datablock/7/3/deal". Both ids are inserted as they are, and a null id becomes the
     * text "null" in the path.
     */
    public static NetworkRequest<JSONObject> createGetDealRequest(@NonNull final Context context,
                                                                  String dataBlockId,
                                                                  String dataId,
                                                                  @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = String.format("%s/%s", Utils.getBaseUrl(context),
                String.format("datablock/%s/%s/deal", dataBlockId, dataId));

        // The two trailing nulls leave the extra request settings unset, and the same pattern is
        // used by every builder here.
        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // A null body makes this a request without a JSON payload.
        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, networkInfo);
        // The listener is optional, so a request may be returned with no one observing its result.
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }

    /**
     * Builds a GET on "<base>/commerce/carts" that fetches the current cart. The parsed result is
     * read with getCartData.
     */
    public static NetworkRequest<JSONObject> createGetCartRequest(@NonNull final Context context,
                                                                  @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context,
                NetworkConstants.Http.Method.GET,
                Utils.getBaseUrl(context) + "/commerce/carts",
                null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, networkInfo);
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }

    /**
     * Builds a POST on "<base>/commerce/carts" whose body is postJson parsed into a JSONObject.
     * The method returns null in two cases: postJson is null, or it is not valid JSON. Callers
     * must handle both.
     */
    public static NetworkRequest<JSONObject> createPostCartRequest(@NonNull final Context context,
                                                                   @Nullable String postJson,
                                                                   @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {

        NetworkRequest<JSONObject> request = null;

        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context,
                NetworkConstants.Http.Method.POST,
                Utils.getBaseUrl(context) + "/commerce/carts",
                null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // The request info is already built at this point, but no request object exists yet, so
        // returning here yields null.
        if (postJson == null) {
            return null;
        }

        try {
            // The JSONObject constructor throws on malformed text before the request is assigned,
            // so request stays null in that case.
            request = new JsonNetworkRequest(context, new JSONObject(postJson), networkInfo);
            if (listener != null) {
                request.addListener(listener);
            }
        } catch (JSONException e) {
            // invalid JSON: no request is created
        }

        return request;
    }

    /**
     * The cart id goes into the path, e.g. 15 gives "<base>/commerce/carts/15".
     */
    public static NetworkRequest<JSONObject> createDeleteCartRequest(@NonNull final Context context,
                                                                     long cartId,
                                                                     @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = String.format("%s/%s/%s", Utils.getBaseUrl(context),
                "commerce/carts", cartId);

        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.DELETE, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, networkInfo);
        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }

    /**
     * Builds a PUT on "<base>/commerce/carts/<cartId>" that sets a cart entry's quantity. The
     * value is sent as a text multipart field rather than a JSON body.
     */
    public static NetworkRequest<JSONObject> createEditCartRequest(@NonNull final Context context,
                                                                   long cartId,
                                                                   int quantity,
                                                                   @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = String.format("%s/%s/%s", Utils.getBaseUrl(context),
                "commerce/carts", cartId);

        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // The quantity is sent as its decimal text, for example 3 becomes "3" under the field name
        // "quantity".
        final NetworkRequest<JSONObject> request = new TextMultipartNetworkRequest(context, networkInfo,
                NetworkUtils.createMultipartItemList("quantity", Integer.toString(quantity)));

        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }

    /**
     * Builds a GET for one order at "<base>/commerce/orders/<order_id>". The response is meant for
     * getOrderHistoryDetail.
     */
    public static NetworkRequest<JSONObject> createGetOrderDetailRequest(@NonNull final Context context,
                                                                   long order_id,
                                                                   @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        final String url = String.format("%s/%s/%s", Utils.getBaseUrl(context),
                "commerce/orders", Long.toString(order_id));

        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.GET, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        final NetworkRequest<JSONObject> request = new JsonNetworkRequest(context, null, networkInfo);

        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }

    /**
     * Builds a PUT on "<base>/commerce/orders/<order_id>" that sends multipart text fields. It
     * always sends order_id and status, and each entry of extraValues is added as one more field.
     * The order id therefore appears both in the path and in the body.
     */
    public static NetworkRequest<JSONObject> createEditOrderDetailRequest(@NonNull final Context context,
                                                                          long order_id, @NonNull String status,
                                                                          @Nullable Map<String, String> extraValues,
                                                                          @Nullable final NetworkRequest.NetworkRequestListener<JSONObject> listener) {

        final String url = String.format("%s/%s/%s", Utils.getBaseUrl(context),
                "commerce/orders", order_id);
        final NetworkRequestInfo networkInfo = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, null, null);
        networkInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        int index = 0;
        // Holds the fields as one flat array of key and value pairs. Four slots cover order_id and
        // status, and each extra entry adds two. For example, 2 extras give 4 + 2*2 = 8 slots.
        final String [] params = new String[4 + (extraValues != null ? extraValues.size() * 2 : 0)];
        params[index++] = "order_id";
        params[index++] = Long.toString(order_id);
        params[index++] = "status";
        params[index++] = status;
        if (extraValues != null) {
            // Extra fields follow the map's iteration order. A null value is stored as it is, next
            // to its key.
            for (String key : extraValues.keySet()) {
                final String value = extraValues.get(key);
                params[index++] = key;
                params[index++] = value;
            }
        }

        final NetworkRequest<JSONObject> request = new TextMultipartNetworkRequest(context, networkInfo,
                NetworkUtils.createMultipartItemList(params));

        if (listener != null) {
            request.addListener(listener);
        }

        return request;
    }
}
