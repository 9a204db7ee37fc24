/*
 * Configures a JSON list data block for user articles by passing the item model class, an endpoint
 * built from the app's base URL and a list adapter into the parent constructor.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alradex.android.R;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.util.Utils;

public class UserArticlesDataBlock extends JsonListDataBlock {

    /**
     * Create user articles data block.
     * @param context Owner context.
     * @param dataBlockId Id of the data block.
     */
    public UserArticlesDataBlock(@NonNull Context context, @NonNull String dataBlockId) {
        super(context, dataBlockId, UserArticleItem.class, null, null, null,
            getDataBlockUrl(context), null, true, createAdapter(context));
    }

    private static String getDataBlockUrl(Context context) {
        // Appends /datablock to the base URL, so a base of X gives X/datablock; a base ending in a
        // slash would produce a double slash.
        return String.format("%s/%s", Utils.getBaseUrl(context), "datablock");
    }

    private static BaseListAdapter createAdapter(Context context) {
        return new UserArticleListAdapter(context, R.layout.user_articles_item_layout, null);
    }
}
