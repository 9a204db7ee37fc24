/*
 * Loads the signed-in user's commerce order history from a single fixed endpoint and maps each
 * entry of data.items to an OrderInfo model for a list adapter. The constructor wires the URL and
 * a CommerceOrderHistoryListAdapter into JsonListDataBlock. handleResponse parses the entries one
 * by one and records data.totalItems for getTotalCount.
 */
package com.alradex.android.block.data.commerce;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.service.commerce.CommerceOrderHistoryListAdapter;
import com.alradex.android.service.commerce.OrderInfo;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommerceOrderHistoryListDataBlock extends JsonListDataBlock {
    /**
     * Total from data.totalItems in the last handled response. It is 0 until a response with a
     * readable total arrives, and it is reset on each call.
     */
    private int totalCount;

    public CommerceOrderHistoryListDataBlock(@NonNull Context context, @NonNull String blockId) {
        super(context, blockId, OrderInfo.class, null, null, null, buildUrl(context),
                null, true, createAdapter(context));
    }

    private static String buildUrl(Context context) {
        // The path takes no arguments, so every instance requests base/commerce/orders.
        return String.format("%s/%s", Utils.getBaseUrl(context), "commerce/orders");
    }

    private static BaseListAdapter createAdapter(@NonNull Context context) {
        return new CommerceOrderHistoryListAdapter(context, R.layout.order_history_list_item_layout, null);
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    @NonNull
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        totalCount = 0;

        List<BaseModel> list = new ArrayList<>();

        if (response != null && mModelClass != null) {
            try {
                Gson gson = new Gson();

                JSONObject data = response.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        BaseModel model =
                                gson.fromJson(jsonArray.getJSONObject(i).toString(), mModelClass);
                        model.setDataBlock(this);
                        list.add(model);
                    } catch (JSONException | JsonSyntaxException e) {
                        AlradexLog.d("failed to parse (%s).", e.getLocalizedMessage());
                    }
                }

                // This runs after the loop, so a missing totalItems keeps the parsed orders but
                // leaves totalCount at 0.
                totalCount = data.getInt("totalItems");

            } catch (JSONException e) {
            }
        }

        return list;
    }
}
