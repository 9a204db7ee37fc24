/*
 * Binds user articles into a recycler list. Each row holder looks up an image view and a title
 * view once, and binding sets the article title and loads its image URL with Glide. The image view
 * is hidden when the image fails to load and shown again when one succeeds, so rows without a
 * usable image collapse their picture area. A single Glide request manager, obtained from the
 * adapter's context, serves all rows.
 */
package com.alradex.android.block.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * An adapter to display a list of user articles.
 */
class UserArticleListAdapter extends RecyclerBlockAdapter {

    private final RequestManager glideManager;

    /**
     * Constructor of the adapter.
     *
     * @param context Context of the adapter.
     * @param layout Layout id of list item.
     * @param data Data to be displayed in the list.
     */
    UserArticleListAdapter(@NonNull Context context, int layout, @Nullable List<BaseModel> data) {
        super(context, layout, data);
        this.glideManager = ImageUtils.getGlideRequestManager(context);
    }

    @Override
    public RecyclerBlockViewHolder createViewHolder(@NonNull View itemView) {
        return new UserArticleViewHolder(itemView, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(RecyclerBlockViewHolder baseHolder, int position) {
        // Both casts assume the holder came from createViewHolder and that every item in the data
        // list is a UserArticleItem; anything else throws ClassCastException.
        bindItem((UserArticleViewHolder)baseHolder, (UserArticleItem)getItem(position));
    }

    private void bindItem(final UserArticleViewHolder holder, final UserArticleItem item) {
        // Clearing the recycled view first cancels any load still running for the row's previous
        // article, so that image cannot arrive late over this one.
        this.glideManager.clear(holder.imageView);
        holder.titleView.setText(item.getTitle());
        RequestOptions options = new RequestOptions().fitCenter();
        this.glideManager.load(item.getImageUrl())
            .apply(options)
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
                                            boolean isFirstResource) {
                    holder.imageView.setVisibility(View.GONE);
                    // Returning false leaves Glide's default failure handling in place, and the
                    // visibility change is the only extra effect.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target,
                                               DataSource dataSource, boolean isFirstResource) {
                    // A recycled row hidden by an earlier failure becomes visible again here once
                    // the new image is ready.
                    holder.imageView.setVisibility(View.VISIBLE);
                    return false;
                }
            })
            .into(holder.imageView);
    }

    private static final class UserArticleViewHolder extends RecyclerBlockViewHolder {
        ImageView imageView;
        TextView titleView;

        private UserArticleViewHolder(View itemView, RecyclerBlockAdapter adapter) {
            super(itemView, adapter);
            this.imageView = itemView.findViewById(R.id.image);
            this.titleView = itemView.findViewById(R.id.title);
        }
    }
}
