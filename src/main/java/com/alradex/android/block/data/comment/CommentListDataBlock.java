/*
 * Fetches a list of comments as JSON and turns the response into Comment models bound to this
 * block. The comments are either those written by one user or those attached to one item of a data
 * block. The constructor builds the request URL and a CommentListAdapter and passes both to
 * JsonListDataBlock. handleResponse then reads the array data.items into models and keeps
 * data.totalItems so that getTotalCount can report the server-side total.
 */
package com.alradex.android.block.data.comment;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.service.comment.Comment;
import com.alradex.android.service.comment.CommentListAdapter;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListDataBlock extends JsonListDataBlock {
    /**
     * Server-side total from data.totalItems in the last handled response. It is reset to 0 at the
     * start of every handleResponse call, so it stays 0 when the response is null or the total
     * can't be read.
     */
    private int totalCount;

    public CommentListDataBlock(@NonNull Context context, @NonNull String blockId, int type,
                                String id1, String id2, @NonNull CommentListAdapter.CommentMenuClickListener listener) {
        // The URL and adapter come from static helpers because they must be computed before the
        // super call, when no instance state exists yet.
        super(context, blockId, Comment.class, null, null, null, buildUrl(context, type, id1, id2),
                null, true, createAdapter(context, listener));
    }

    /**
     * In user mode, arg1 is used as a username when it is non-null and arg2 is used as an email
     * otherwise. For example, arg1 "ann" gives base/comments?username=ann. Any other type gives
     * base/datablock/arg1/arg2/comments.
     */
    private static String buildUrl(Context context, int type, @Nullable String arg1, @Nullable String arg2) {
        String url;

        switch (type) {
            case AlradexCommentActivity.MODE_USER_COMMENTS:
                String queryKey = (arg1 != null ? "username" : "email");
                // Uri.encode escapes the value before it goes into the query. For example, "a b"
                // becomes "a%20b", so a space can't split the query string.
                String queryValue = Uri.encode(arg1 != null ? arg1 : arg2);

                url = String.format("%s/%s?%s=%s", Utils.getBaseUrl(context), "comments", queryKey, queryValue);
                break;

            default:
                // Both ids are inserted as given, without encoding. A null id is printed by
                // String.format as the text "null".
                String postsUrl = String.format("datablock/%s/%s/comments", arg1, arg2);
                url = String.format("%s/%s", Utils.getBaseUrl(context), postsUrl);
                break;
        }
        return url;
    }

    private static BaseListAdapter createAdapter(@NonNull Context context,
                                                 @NonNull CommentListAdapter.CommentMenuClickListener listener) {
        // The listener is handed to the adapter, which routes each comment row's menu clicks to
        // it.
        return new CommentListAdapter(context, R.layout.comment_list_item_layout, null, listener);
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Each item is parsed on its own: an item that fails to read or fails Gson mapping is logged
     * and skipped, so three items with one bad entry yield two models. If "data" or "items" is
     * missing, the list comes back empty.
     */
    @Override
    @NonNull
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        totalCount = 0;

        List<BaseModel> list = new ArrayList<>();

        // mModelClass is the Comment class given to the parent constructor, so each item is mapped
        // to a Comment.
        if (response != null && mModelClass != null) {
            try {
                Gson gson = new Gson();

                JSONObject data = response.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        BaseModel model =
                                gson.fromJson(jsonArray.getJSONObject(i).toString(), mModelClass);
                        // Links the model back to this block so later actions on it can reach the
                        // block that loaded it.
                        model.setDataBlock(this);
                        list.add(model);
                    } catch (JSONException | JsonSyntaxException e) {
                        AlradexLog.d("failed to parse (%s).", e.getLocalizedMessage());
                    }
                }

                // The total is read only after the loop. If totalItems is missing, the parsed
                // models are still returned but totalCount stays 0.
                totalCount = data.getInt("totalItems");

            } catch (JSONException e) {
            }
        }

        return list;
    }
}
