/*
 * Sends commerce network requests for a deal, the cart (get, add, update, delete) and order
 * details (get, update), and reports each outcome through a callback as a result code, an error
 * message and optional parsed data. Each public method asks CommerceUtils to build a
 * NetworkRequest carrying a private listener that holds the Context and the callback, then queues
 * it on the NetworkManager singleton. On success the listener parses the JSONObject and reports
 * 200 with a null message. On failure it reports the code and message from a VolleyError's error
 * response, or else 500 with the unknown_error string. The methods that check for a null request
 * report 400 at once and queue nothing.
 */
package com.alradex.android.service.commerce;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.CommerceUtils;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

public class CommerceHelper {

    /**
     * Success delivers 200 with the parsed order detail. Failure delivers the error code and
     * message with null data.
     */
    public interface CommerceOrderCallback {
        /**
         * e.g., data for getOrderDetail
         * @param data Parcelable instance holding the response data
         */
        void onResult(int resultCode, String errorMessage, @Nullable Parcelable data);
    }

    /**
     * The data depends on the cart operation that CartListener was built with, as chosen in its
     * handleResponse.
     */
    public interface CommerceCartCallback {
        /**
         * e.g., data for getCart
         * @param data Parcelable instance holding the response data
         */
        void onResult(int resultCode, String errorMessage, @Nullable Parcelable data);
    }

    /**
     * Success delivers 200 with a Deal. Failure delivers the error code and message with a null
     * Deal.
     */
    public interface CommerceCallback {
        /**
         * e.g., data for getDeal
         * @param data Deal instance holding the response data
         */
        void onResult(int resultCode, String errorMessage, @Nullable Deal data);
    }

    /**
     * Feeds getDeal results to a CommerceCallback. When the callback is null, both the success
     * path and the error path do nothing.
     */
    private static class DealListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private CommerceCallback callback;

        @Override
        public void onResponse(int method, String url, Object response) {
            // The cast assumes the request yields a JSONObject. Any other response type throws
            // ClassCastException here.
            handleResponse(method, url, (JSONObject) response);
        }

        DealListener(Context context, CommerceCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Reports 200 with whatever CommerceUtils.getDealData returns for the response, which may
         * be null.
         */
        public void handleResponse(int method, String url, JSONObject response) {
            if (callback != null) {
                Deal deal = CommerceUtils.getDealData(response);
                callback.onResult(200, null, deal);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                // Only a VolleyError can carry a server error body. Null errors and other
                // exception types go straight to the 500 fallback.
                if (error != null && error instanceof VolleyError) {
                    Response errorResponse =
                            ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error errorData = errorResponse.getError();
                        if (errorData != null) {
                            callback.onResult(errorData.getCode(), errorData.getMessage(), null);
                            // Returning here stops the 500 fallback below from firing a second
                            // callback for the same error.
                            return;
                        }
                    }
                }
                // Reached when the error is not a VolleyError, no Response could be built from it,
                // or the Response holds no Error. The Context must be non-null for getString.
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * The Deal is looked up by blockId and id and arrives asynchronously through DealListener.
     */
    public static void getDeal(Context context, String blockId, String id, final CommerceCallback callback) {

        NetworkRequest<JSONObject> request = CommerceUtils.createGetDealRequest(
                context, blockId, id, new DealListener(context, callback));
        NetworkManager.getInstance(context).add(request);

    }

    /**
     * The operation code picks the success parser. The get (0) and add (1) operations use
     * getCartData, and the update (2) and delete (3) operations use getCartDeal.
     */
    private static class CartListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private CommerceCartCallback callback;
        // 0 = get, 1 = add, 2 = update, 3 = delete
        private int operation;

        @Override
        public void onResponse(int method, String url, Object response) {
            handleResponse(method, url, (JSONObject) response);
        }

        CartListener(Context context, CommerceCartCallback callback, int operation) {
            this.context = context;
            this.callback = callback;
            this.operation = operation;
        }

        public void handleResponse(int method, String url, JSONObject response) {
            if (callback != null) {
                // For example, updateCart passes 2 and gets getCartDeal(response), while getCart
                // passes 0 and falls to the default, getCartData(response).
                switch (operation) {
                    case 2:
                    case 3:
                        callback.onResult(200, null, CommerceUtils.getCartDeal(response));
                        break;
                    default:
                        callback.onResult(200, null, CommerceUtils.getCartData(response));
                        break;
                }
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                if (error != null && error instanceof VolleyError) {
                    Response errorResponse =
                            ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error errorData = errorResponse.getError();
                        if (errorData != null) {
                            callback.onResult(errorData.getCode(), errorData.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Uses operation 0, so success reports the getCartData result.
     */
    public static void getCart(Context context, CommerceCartCallback callback) {
        NetworkRequest<JSONObject> request = CommerceUtils.createGetCartRequest(
                context, new CartListener(context, callback, 0));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Gson serialises the AddToCartData into a JSON string, which becomes the body of the POST
     * request. Operation 1 parses the reply with getCartData.
     */
    public static void addToCart(Context context, AddToCartData data, CommerceCartCallback callback) {

        Gson gson = new Gson();
        String jsonData = gson.toJson(data);

        NetworkRequest<JSONObject> request = CommerceUtils.createPostCartRequest(
                context, jsonData, new CartListener(context, callback, 1));
        // If the request could not be built, the callback receives 400 synchronously and no
        // network call is made.
        if (request != null) {
            NetworkManager.getInstance(context).add(request);
        } else {
            if (callback != null) {
                callback.onResult(400, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Uses operation 3, so a successful delete reports the getCartDeal result, not the full cart.
     */
    public static void deleteFromCart(Context context, long cartId,
                                      final CommerceCartCallback callback) {

        NetworkRequest<JSONObject> request = CommerceUtils.createDeleteCartRequest(
                context, cartId, new CartListener(context, callback, 3));
        if (request != null) {
            NetworkManager.getInstance(context).add(request);
        } else {
            if (callback != null) {
                callback.onResult(400, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Sends the new quantity for cartId. Operation 2 parses the reply with getCartDeal.
     */
    public static void updateCart(
            Context context, long cartId, int quantity, final CommerceCartCallback callback) {

        NetworkRequest<JSONObject> request = CommerceUtils.createEditCartRequest(
                context, cartId, quantity, new CartListener(context, callback, 2));
        if (request != null) {
            NetworkManager.getInstance(context).add(request);
        } else {
            if (callback != null) {
                callback.onResult(400, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Shared by getOrderDetail and updateOrderDetail, so both report the parsed order history
     * detail on success.
     */
    private static class OrderDetailListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private CommerceOrderCallback callback;

        OrderDetailListener(Context context, CommerceOrderCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, Object response) {
            handleResponse(method, url, (JSONObject) response);
        }

        public void handleResponse(int method, String url, JSONObject response) {
            if (callback != null) {
                callback.onResult(200, null, CommerceUtils.getOrderHistoryDetail(response));
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                if (error != null && error instanceof VolleyError) {
                    Response errorResponse =
                            ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error errorData = errorResponse.getError();
                        if (errorData != null) {
                            callback.onResult(errorData.getCode(), errorData.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }

    public static void getOrderDetail(Context context, long orderId,
                                      final CommerceOrderCallback callback) {

        // Unlike updateOrderDetail, this queues the built request without checking it for null.
        NetworkRequest<JSONObject> request = CommerceUtils.createGetOrderDetailRequest(
                context, orderId, new OrderDetailListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Status is required and requestData may be null. Both are passed to CommerceUtils unchanged,
     * and the reply is parsed the same way as getOrderDetail.
     */
    public static void updateOrderDetail(Context context, long orderId,
                                         @NonNull String status,
                                         @Nullable Map<String, String> requestData,
                                         final CommerceOrderCallback callback) {

        NetworkRequest<JSONObject> request = CommerceUtils.createEditOrderDetailRequest(
                context, orderId, status, requestData, new OrderDetailListener(context, callback));
        if (request != null) {
            NetworkManager.getInstance(context).add(request);
        } else {
            if (callback != null) {
                callback.onResult(400, context.getString(R.string.unknown_error), null);
            }
        }
    }

}
