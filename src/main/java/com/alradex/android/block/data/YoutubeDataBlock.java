/*
 * Queries a YouTube search endpoint derived from the app's base URL and turns each JSON response
 * into a flat list of video items for the list adapter. Every handleResponse call replaces the
 * stored next-page token, which getNextPageToken then exposes for fetching the following page.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The data block to query YouTube search service.
 */
public class YoutubeDataBlock extends JsonListDataBlock {

    /**
     * Null until a response with at least one video arrives, and reset at the start of each
     * response.
     */
    private String mNextPageToken;

    /**
     * Create YouTube data block.
     * @param context Owner context.
     * @param dataBlockId Id of the data block.
     */
    public YoutubeDataBlock(@NonNull Context context,  @NonNull String dataBlockId) {
        super(context, dataBlockId, YoutubeData.class, null, null, null,
            getSearchUrl(context), null, true, createAdapter(context));
    }

    private static String getSearchUrl(Context context) {
        try {
            URL baseUrl = new URL(Utils.getBaseUrl(context));
            // Only the scheme and host of the base URL are kept, so its port and path are dropped
            // before /ide/youtubeSearch is appended.
            return String.format("%s://%s/ide/youtubeSearch",
                baseUrl.getProtocol(), baseUrl.getHost());
        } catch (MalformedURLException e) {
            // A malformed base URL makes the constructor fail with an unchecked exception, since
            // this helper runs while the super call's arguments are built.
            throw new RuntimeException(String.format("failed to work with base url. "
                + "cannot retrieve youtube videos (%s).", e.getLocalizedMessage()));
        }
    }

    private static BaseListAdapter createAdapter(Context context) {
        return new YoutubeVideoListAdapter(context, R.layout.video_selection_list_item_layout,
            null);
    }

    @Nullable
    public String getNextPageToken() {
        return mNextPageToken;
    }

    @Override
    @NonNull
    public List<BaseModel> handleResponse(@Nullable JSONObject response) {
        // Cleared first so that an empty, null or unparsable response leaves no stale token from
        // the previous page.
        this.mNextPageToken = null;
        final List<BaseModel> items = new ArrayList<>();
        try {
            if (response != null && this.mModelClass != null) {
                YoutubeData data = new Gson().fromJson(response.toString(), this.mModelClass);
                items.addAll(data.getVideoItems());
                // A token is kept only when this page had videos, so an empty page ends paging
                // even if the service sent a token.
                this.mNextPageToken = items.isEmpty() ? null : data.getNextPageToken();
            }
        } catch (JsonSyntaxException e) {
            AlradexLog.d("cannot handle the response (%s).", e.getLocalizedMessage());
        }
        return items;
    }

}
