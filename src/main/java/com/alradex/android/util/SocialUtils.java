/*
 * Builds network requests for the follow endpoints and decodes their JSON replies into model
 * objects with Gson. Follow and unfollow share one private builder that POSTs a multipart text
 * body carrying the user id. The followers and following queries send a GET through
 * JsonNetworkRequest. Each URL is Utils.getBaseUrl followed by a social path, each request gets
 * the default retry count, and an optional listener is attached before the request is returned.
 * getFollowerData and getFollow read the "data" object from a reply and return null when it can't
 * be read.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.TextMultipartNetworkRequest;
import com.alradex.android.service.social.Follow;
import com.alradex.android.service.social.FollowerData;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide utility methods to perform common operations for social.
 * <br><br>
 */
public class SocialUtils
{
    /**
     * Extract FollowerData data from a JSONObject response containing "data".
     * <br><br>
     */
    public static FollowerData getFollowerData(@NonNull JSONObject response)
    {
        // Stays null if "data" is missing or isn't an object, since getJSONObject then throws
        // JSONException, which is logged here rather than passed on.
        FollowerData followerData = null;

        try
        {
            JSONObject obj = response.getJSONObject("data");
            if (obj != null)
            {
                // The object is converted through its string form because Gson parses JSON text
                // into FollowerData, not an org.json object.
                followerData = new Gson().fromJson(obj.toString(), FollowerData.class);
            }
        }
        catch (JSONException ex)
        {
            AlradexLog.e(ex, "failed to parse.");
        }

        return followerData;
    }

    /**
     * Extract Follow data from a JSONObject response containing "data".
     * <br><br>
     */
    public static Follow getFollow(@NonNull JSONObject response)
    {
        // Same contract as getFollowerData: the result is null when "data" can't be read as an
        // object.
        Follow follow = null;
        try
        {
            JSONObject obj = response.getJSONObject("data");
            if (obj != null)
            {
                follow = new Gson().fromJson(obj.toString(), Follow.class);
            }
        }
        catch (JSONException e)
        {
            AlradexLog.e(e, "failed to parse.");
        }

        return follow;
    }

    /**************************
     * Request to un-follow a user id.
     **************************/

    public static NetworkRequest<JSONObject> createUnfollowRequest(@NonNull Context context, int userId, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> requestListener)
    {
        return createFollowOrUnfollowRequest(context, userId, false, requestListener);
    }

    /**************************
     * Request to follow a user id.
     **************************/

    public static NetworkRequest<JSONObject> createFollowRequest(@NonNull Context context, int userId, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> requestListener)
    {
        return createFollowOrUnfollowRequest(context, userId, true, requestListener);
    }

    /**************************
     * Create a JSONObject network request used for follow or un-follow a user id.
     **************************/

    private static NetworkRequest<JSONObject> createFollowOrUnfollowRequest(@NonNull Context context, int userId, boolean follow, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> requestListener)
    {
        // Example: follow true gives the base URL plus "/social/follow", and false gives
        // "/social/unfollow"; both use POST.
        NetworkRequestInfo requestInfo = new NetworkRequestInfo(
            context,
            NetworkConstants.Http.Method.POST,
            Utils.getBaseUrl(context) + "/" + (follow ? "social/follow" : "social/unfollow"),
            null,
            null);
        requestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // The body is a single multipart text field named user_id that holds the id as decimal
        // text, so userId 42 is sent as "42".
        NetworkRequest<JSONObject> networkRequest =
            new TextMultipartNetworkRequest(
                context,
                requestInfo,
                NetworkUtils.createMultipartItemList("user_id", Integer.toString(userId)));

        // A null listener is allowed; the request is then returned with no listener attached.
        if (requestListener != null)
        {
            networkRequest.addListener(requestListener);
        }

        return networkRequest;
    }

    /**************************
     * Request the followers list or their count.
     **************************/

    public static NetworkRequest<JSONObject> createGetFollowersRequest(@NonNull Context context, boolean listOrCount, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> requestListener)
    {
        // listOrCount true selects the list at "/social/followers", and false selects
        // "/social/followers/count"; both are GETs with the default retry count.
        NetworkRequestInfo requestInfo = new NetworkRequestInfo(
            context,
            NetworkConstants.Http.Method.GET,
            Utils.getBaseUrl(context) + "/" + (listOrCount ? "social/followers" : "social/followers/count"),
            null,
            null);
        requestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        // No multipart body is built for these queries; JsonNetworkRequest gets null as its second
        // argument next to requestInfo.
        NetworkRequest<JSONObject> networkRequest =
            new JsonNetworkRequest(
                context,
                null,
                requestInfo);

        if (requestListener != null)
        {
            networkRequest.addListener(requestListener);
        }

        return networkRequest;
    }

    /**************************
     * Request the followed users list or their count.
     **************************/

    public static NetworkRequest<JSONObject> createGetFollowingRequest(@NonNull Context context, boolean listOrCount, @Nullable NetworkRequest.NetworkRequestListener<JSONObject> requestListener)
    {
        // Same shape as createGetFollowersRequest, but true selects "/social/following" and false
        // selects "/social/following/count".
        NetworkRequestInfo requestInfo = new NetworkRequestInfo(
            context,
            NetworkConstants.Http.Method.GET,
            Utils.getBaseUrl(context) + "/" + (listOrCount ? "social/following" : "social/following/count"),
            null,
            null);
        requestInfo.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);

        NetworkRequest<JSONObject> networkRequest =
            new JsonNetworkRequest(
                context,
                null,
                requestInfo);

        if (requestListener != null)
        {
            networkRequest.addListener(requestListener);
        }

        return networkRequest;
    }
}
