/*
 * Queues push-token lookup, registration and deregistration requests through
 * NetworkManager.getInstance and reports each outcome through a PushCallback. Each method rejects
 * an empty required argument with code 400 before any request is built. Otherwise a
 * PushResponseListener maps the reply to 200 plus parsed PushUserData, or to an error code and
 * message. A null callback is accepted and just silences the result.
 */
package com.alradex.android.service.push;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.DeviceUtils;
import com.alradex.android.util.PushUtils;

import org.json.JSONObject;

public class PushHelper {

	public interface PushCallback {
		/**
		 * code is 200 on success, 400 for a locally rejected argument, and otherwise the server's
		 * error code or 500. Only the success path passes pushUserData; every error path passes
		 * null.
		 */
		public void onResult(int code, String message, PushUserData pushUserData);
	}

	public static void getToken(Context context, String email, PushCallback callback) {

		if (TextUtils.isEmpty(email)) {
			if (callback != null)
				callback.onResult(400, "email is required.", null);
			return;
		}

		NetworkRequest<JSONObject> request = PushUtils.createGetTokenRequest(context, email, new PushResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);

	}

	/**
	 * Only playerId is checked here; email is passed on to PushUtils as given.
	 */
	public static void register(Context context, String email, String playerId, PushCallback callback) {

		if (TextUtils.isEmpty(playerId)) {
			if (callback != null)
				callback.onResult(400, "player ID is required.", null);
			return;
		}

		NetworkRequest<JSONObject> request = PushUtils.createRegisterRequest(context, email, playerId, new PushResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);

	}

	public static void deregister(Context context, String registrationToken, PushCallback callback) {

		if (TextUtils.isEmpty(registrationToken)) {
			if (callback != null)
				callback.onResult(400, "registration token is required.", null);
			return;
		}

		// The request carries both this device's token from DeviceUtils and the registration token
		// being removed.
		NetworkRequest<JSONObject> request = PushUtils.createDeregisterRequest(context, DeviceUtils.getDeviceToken(context), registrationToken, new PushResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);

	}

	private static class PushResponseListener implements NetworkRequest.NetworkRequestListener {

		private Context context;
		private PushCallback callback;

		private PushResponseListener(Context context, PushCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void onResponse(int method, String url, Object response) {
			if (callback != null) {
				callback.onResult(200, null, PushUtils.getPushUserData((JSONObject) response));
			}
		}

		@Override
		public void onErrorResponse(int method, String url, Exception e) {
			if (callback != null) {
				if (e != null && e instanceof VolleyError) {
					// Falls through to the generic 500 result whenever the failure is not a
					// VolleyError or no Error object can be extracted from it.
					Response response = ResponseHandler.getErrorResponse(context, (VolleyError) e);
					if (response != null) {
						com.alradex.android.block.data.Error error = response.getError();
						if (error != null) {
							callback.onResult(error.getCode(), error.getMessage(), null);
							return;
						}
					}
				}

				callback.onResult(500, context.getString(R.string.unknown_error), null);
			}
		}
	}

}
