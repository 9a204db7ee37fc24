/*
 * Issues rating requests (fetch a page, post, edit, delete) through NetworkManager.getInstance and
 * reports each outcome through one RatingCallback. Every method builds its request with
 * RatingUtils and wraps the callback in a RatingResponseListener. That listener turns success into
 * code 200 with parsed RatingData, and failure into the server's error code and message or 500
 * with a localized text. No argument is checked before sending, and a null callback silently drops
 * the result.
 */
package com.alradex.android.service.rating;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.RatingUtils;

import org.json.JSONObject;

public class RatingHelper {

	public interface RatingCallback {
		public void onResult(int code, String message, RatingData ratingData);
	}

	/**
	 * Ratings are addressed by data block id and data id; itemsPerPage and page are handed to
	 * RatingUtils unchanged for paging.
	 */
	public static void get(Context context, String dataBlockId, String dataId, int itemsPerPage, int page, RatingCallback callback) {

		NetworkRequest<JSONObject> request = RatingUtils.createGetRatingsRequest(context, dataBlockId, dataId, itemsPerPage, page, new RatingResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);
	}

	/**
	 * delete and edit address an existing rating by its numeric id, while post creates one under a
	 * block and data id.
	 */
	public static void delete(@NonNull Context context, int id, @Nullable RatingCallback callback) {

		NetworkRequest<JSONObject> request = RatingUtils.createDeleteRequest(context, id, new RatingResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);
	}

	public static void post(@NonNull Context context, String dataBlockId, String dataId, float rating, @Nullable String title, @Nullable String description, @Nullable RatingCallback callback) {

		NetworkRequest<JSONObject> request = RatingUtils.createPostRequest(context, dataBlockId, dataId, rating, title, description, new RatingResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);
	}

	public static void edit(@NonNull Context context, int id, float rating, @Nullable String title, @Nullable String description, @Nullable RatingCallback callback) {

		NetworkRequest<JSONObject> request = RatingUtils.createEditRequest(context, id, rating, title, description, new RatingResponseListener(context, callback));
		NetworkManager.getInstance(context).add(request);
	}

	private static class RatingResponseListener implements NetworkRequest.NetworkRequestListener {

		private Context context;
		private RatingCallback callback;

		RatingResponseListener(Context context, RatingCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void onResponse(int method, String url, Object response) {
			if (callback != null) {
				// Every successful call, including delete, is parsed as RatingData from the
				// response object.
				callback.onResult(200, null, RatingUtils.getRatingData((JSONObject) response));
			}
		}

		@Override
		public void onErrorResponse(int method, String url, Exception e) {
			if (callback != null) {
				// Without a VolleyError carrying a readable Error, the result falls back to 500
				// with the localized unknown_error text.
				if (e != null && e instanceof VolleyError) {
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
