/*
 * Turns HTTP failures into user-facing text and parsed objects. Status codes map to string
 * resources, and Volley errors are parsed into a Response from their body. JSON objects are parsed
 * into any model class with Gson.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.Response;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class ResponseHandler {

    /**
     * Any code not listed falls back to the generic network error; for example, 418 or 504 gives
     * R.string.network_error. Each case breaks, so the order of the cases does not matter.
     */
    public static int getMessageForStatus(final int code) {
        int msgResId = R.string.network_error;

        switch (code) {
            case 401:
                msgResId = R.string.http_sc_unauthorized;
                break;

            case 403:
                msgResId = R.string.http_sc_forbidden;
                break;

            case 404:
                msgResId = R.string.http_sc_not_found;
                break;

            case 405:
                msgResId = R.string.http_sc_method_not_allowed;
                break;

            case 409:
                msgResId = R.string.http_sc_method_not_allowed;
                break;

            case 502:
                msgResId = R.string.http_sc_bad_gateway;
                break;

            case 503:
                msgResId = R.string.http_sc_service_unavailable;
                break;

            case 500:
                msgResId = R.string.http_sc_internal_server_error;
                break;

            case 402:
                msgResId = R.string.http_sc_payment_required;
                break;
        }
        return msgResId;
    }

    /**
     * Resolves the resource chosen by the int overload into text through the given context's
     * resources.
     */
    @NonNull
    public static String getMessageForStatus(@NonNull final Context context, final int code) {
        return context.getString(getMessageForStatus(code));
    }

    /**
     * Returns null for a null error, for an error without a network response, and when the body
     * cannot be parsed as a Response. An auth failure still goes on to parse the body after
     * sending the sign-out message.
     */
    @Nullable
    public static Response getErrorResponse(final Context context, final VolleyError volleyError) {
        if (volleyError == null) {
            return null;
        }

        // An auth failure raised from a AlradexBaseActivity also posts message type 65282 with the
        // activity's uid; parsing of the body still goes on afterwards.
        if (volleyError instanceof AuthFailureError) {
            if (context instanceof AlradexBaseActivity) {
                AlradexBaseActivity activity = (AlradexBaseActivity) context;

                Message message = new Message.Builder(activity, activity.getUid())
                        .type(MessageType.FORCE_SIGN_OUT)
                        .build();
                MessageHelper.sendMessage(message);
            }
        }

        if (volleyError.networkResponse != null) {
            Response response = convertNetworkResponse(volleyError.networkResponse);
            if (response != null) {
                return response;
            }

            try {
                // The bytes are decoded with new String(byte[]), which uses the platform default
                // charset; syntax errors are logged, and the method then returns null.
                return new Gson().fromJson(new String(volleyError.networkResponse.data), Response.class);
            } catch (JsonSyntaxException e) {
                AlradexLog.e(e, "## failed to get response object.");
            }
        }

        return null;
    }

    private static Response convertNetworkResponse(@NonNull final NetworkResponse networkResponse) {
        return null;
    }

    /**
     * Returns null when the JSON object is null or Gson cannot map it to clz, and the failure is
     * logged at debug level only. A new Gson is created on each call, and the object is parsed
     * from its string form.
     */
    public static <T> T getResponse(final JSONObject jsonResponse, final Class<T> clz) {
        T model = null;

        if (jsonResponse != null) {
            try {
                Gson gson = new Gson();
                model = gson.fromJson(jsonResponse.toString(), clz);
            } catch (JsonSyntaxException e) {
                AlradexLog.d("failed to handle signing result (%s).", e.getLocalizedMessage());
            }
        }

        return model;
    }

}
