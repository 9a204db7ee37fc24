/*
 * Loads one user's follower list, or the list of accounts that user follows, from a JSON endpoint
 * into a list data block. The constructor chooses the endpoint path from the following flag,
 * attaches a FollowerListAdapter built for the same user id, and adds that id as a query
 * parameter. When a response arrives, handleResponse turns each entry of data.items into a model
 * with Gson and links it back to this block. It also records data.totalItems, which getTotalCount
 * then returns.
 */
package com.alradex.android.block.data.social;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.service.social.Follower;
import com.alradex.android.service.social.FollowerListAdapter;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerListDataBlock extends JsonListDataBlock {
    /**
     * Server-reported total from the last handled response. It is reset to 0 on every
     * handleResponse call, so it stays 0 when the response is null or lacks data, items or
     * totalItems.
     */
    private int totalCount;

    public FollowerListDataBlock(@NonNull Context ctx, @NonNull String id, int userId, boolean following,
                                 FollowerListAdapter.FollowerMenuClickListener listener) {
        super(ctx, id, Follower.class, null, null, null,
                buildListUrl(ctx, following), null, true, createAdapter(ctx, userId, listener));

        // The user id travels as a query parameter rather than in the path; for example, userId 42
        // adds user_id=42 to the request.
        getNetworkRequestInfo().putQueryString("user_id", Integer.toString(userId));
    }

    private static String buildListUrl(Context ctx, boolean following) {
        // For example, following true gives base URL + "/social/following", and following false
        // gives base URL + "/social/followers".
        return Utils.getBaseUrl(ctx) + "/" + (following ? "social/following" : "social/followers");
    }

    private static BaseListAdapter createAdapter(Context ctx, int userId, FollowerListAdapter.FollowerMenuClickListener listener) {
        return new FollowerListAdapter(ctx, R.layout.follow_list_item_layout,
                null, userId, listener);
    }

    public int getTotalCount() {
        return totalCount;
    }

    @NonNull
    @Override
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        // Reset first so that a failed or partial parse never reports the count from an earlier
        // page.
        totalCount = 0;

        List<BaseModel> list = new ArrayList<>();

        // A null response, or no model class, yields an empty list, never null.
        if (response != null && mModelClass != null) {
            try {
                Gson gson = new Gson();
                // Expects a body shaped like {"data":{"items":[...],"totalItems":n}}. A missing
                // data or items key jumps to the outer catch, which returns whatever list has been
                // built and a count of 0.
                JSONObject data = response.getJSONObject("data");
                JSONArray items = data.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    try {
                        // use Gson to marshal a JSON object to the model object
                        BaseModel model = gson.fromJson(items.getJSONObject(i).toString(), mModelClass);

                        // Each model keeps a reference to this block before it joins the list.
                        model.setDataBlock(this);
                        list.add(model);
                    } catch (JSONException | JsonSyntaxException ex) {
                        // The inner catch drops only the bad entry. For example, with three items
                        // and a malformed middle one, the list holds two models and totalCount
                        // still comes from the server.
                        AlradexLog.d("failed to parse (%s).", ex.getLocalizedMessage());
                    }
                }

                // store the total count of items
                totalCount = data.getInt("totalItems");

            } catch (JSONException e) {
                // do not want to do anything at the moment
            }
        }

        // Items that failed to parse are missing here, so the list size can be smaller than
        // getTotalCount.
        return list;
    }
}
