/*
 * Wraps follower, following, follow and unfollow calls: each static method builds a request
 * through SocialUtils with a listener and queues it on the shared NetworkManager, returning at
 * once. Listeners turn a success into a 200 result carrying parsed data, and turn a failure into
 * the server's error code and message or, failing that, 500 with an unknown error string. A null
 * callback is allowed; results are then dropped.
 */
package com.alradex.android.service.social;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.util.SocialUtils;

import org.json.JSONObject;

public class SocialHelper {
  /**
   * On success statusCode is 200, the message null and the data parsed; on failure the data is
   * null.
   */
  public interface FollowerCallback {
    void onResult(int statusCode, String errorMessage,
                  FollowerData followerData);
  }

  public interface FollowCallback {
    void onResult(int statusCode, String errorMessage, Follow
        follow);
  }

  /**
   * The list flag is passed to SocialUtils unchanged.
   */
  public static void getFollowers(@NonNull Context context, boolean list,
                                  @Nullable FollowerCallback
                                      callback) {
    NetworkRequest<JSONObject> request = SocialUtils
        .createGetFollowersRequest(context, list, new
            FollowerListResponseListener(context, callback));
    // The request runs asynchronously; the callback fires later from the listener.
    NetworkManager.getInstance(context).add(request);
  }

  public static void getFollowing(@NonNull Context context, boolean
      list, @Nullable FollowerCallback callback) {
    NetworkRequest<JSONObject> request = SocialUtils
        .createGetFollowingRequest(context, list, new
            FollowerListResponseListener(context, callback));
    NetworkManager.getInstance(context).add(request);
  }

  /**
   * Unfollow shares the follow listener, so its result also arrives as a Follow.
   */
  public static void unfollow(@NonNull Context context, int
      userId, @Nullable FollowCallback callback) {
    NetworkRequest<JSONObject> request =
        SocialUtils.createUnfollowRequest(context, userId,
            new FollowResponseListener(context, callback));
    NetworkManager.getInstance(context).add(request);
  }

  /**
   * userId is the target user's id; the adapter passes the id of the listed follower.
   */
  public static void follow(@NonNull Context context, int userId,
                            @Nullable FollowCallback callback) {
    NetworkRequest<JSONObject> request =
        SocialUtils.createFollowRequest(context, userId,
            new FollowResponseListener(context, callback));
    NetworkManager.getInstance(context).add(request);
  }

  /**
   * Keeps the context to resolve error strings and parse error bodies.
   */
  private static class FollowerListResponseListener implements
      NetworkRequest.NetworkRequestListener {
    private Context context;
    private FollowerCallback callback;

    FollowerListResponseListener(Context context, @Nullable FollowerCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    public void onResponse(int requestMethod, String url, Object
        response) {
      // Assumes a JSONObject body; any other type throws ClassCastException here.
      handleFollowersResponse(requestMethod, url, (JSONObject) response);
    }

    public void handleFollowersResponse(int requestMethod, String url,
                                        JSONObject response) {
      if (callback != null) {
        // Success is reported as 200 here; the listener is given no HTTP status to pass on.
        callback.onResult(200, null,
            SocialUtils.getFollowerData(response));
      }
    }

    @Override
    public void onErrorResponse(int requestMethod, String url, Exception error) {
      if (callback != null) {
        // Only a VolleyError whose body parses into a Response with an Error yields the server's
        // code; any other failure falls through to 500.
        if (error != null && error instanceof VolleyError) {
          Response errorResponse = ResponseHandler.getErrorResponse
              (context, (VolleyError) error);
          if (errorResponse != null) {
            com.alradex.android.block.data.Error actualError = errorResponse.getError();
            if (actualError != null) {
              callback.onResult(actualError.getCode(),
                  actualError.getMessage(), null);
              // Returning here keeps the 500 fallback from calling the callback a second time.
              return;
            }
          }
        }
        callback.onResult(500,
            context.getString(R.string.unknown_error), null);
      }
    }
  }

  /**
   * Same flow as the list listener, but parses a single Follow.
   */
  private static class FollowResponseListener implements
      NetworkRequest.NetworkRequestListener {
    private Context context;
    private FollowCallback callback;

    FollowResponseListener(Context context, @Nullable FollowCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    public void onResponse(int requestMethod, String url, Object
        response) {
      handleFollowResponse(requestMethod, url, (JSONObject) response);
    }

    public void handleFollowResponse(int requestMethod, String url,
                                     JSONObject response) {
      if (callback != null) {
        // A 200 result carries whatever SocialUtils.getFollow parses from the body.
        callback.onResult(200, null,
            SocialUtils.getFollow(response));
      }
    }

    @Override
    public void onErrorResponse(int requestMethod, String url, Exception error) {
      if (callback != null) {
        if (error != null && error instanceof VolleyError) {
          Response errorResponse = ResponseHandler.getErrorResponse
              (context, (VolleyError) error);
          if (errorResponse != null) {
            com.alradex.android.block.data.Error actualError = errorResponse.getError();
            if (actualError != null) {
              callback.onResult(actualError.getCode(),
                  actualError.getMessage(), null);
              // Stops the fallback below from reporting a second result.
              return;
            }
          }
        }
        // Reached for non-Volley errors and for error bodies without an Error object.
        callback.onResult(500,
            context.getString(R.string.unknown_error), null);
      }
    }
  }
}
