/*
 * Shows YouTube search results in a recycler list. Each row holder finds its image, title and
 * description views once. Binding fills the texts and loads a thumbnail whose address is built
 * from the video id. A thumbnail that fails to load falls back to a broken-video drawable rather
 * than hiding the image.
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * An adapter to display a list of YouTube videos.
 */
class YoutubeVideoListAdapter extends RecyclerBlockAdapter {

    /**
     * The single %s is replaced by the video id, and a null id becomes the text null in the
     * address.
     */
    private static final String THUMBNAIL_URL_FORMAT = "http://img.youtube.com/vi/%s/default.jpg";

    private final RequestManager glideManager;

    /**
     * Constructor of the adapter.
     *
     * @param context Context of the adapter.
     * @param layout Layout id of list item.
     * @param data Data to be displayed in the list.
     */
    YoutubeVideoListAdapter(@NonNull Context context, int layout, @Nullable List<BaseModel> data) {
        super(context, layout, data);
        this.glideManager = ImageUtils.getGlideRequestManager(context);
    }

    @Override
    public RecyclerBlockViewHolder createViewHolder(@NonNull View itemView) {
        return new YoutubeVideoViewHolder(itemView, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(RecyclerBlockViewHolder baseHolder, int position) {
        // The casts assume holders from createViewHolder and that every item is a
        // YoutubeVideoItem; other items throw ClassCastException.
        bindItem((YoutubeVideoViewHolder)baseHolder, (YoutubeVideoItem)getItem(position));
    }

    private void bindItem(final YoutubeVideoViewHolder holder, final YoutubeVideoItem item) {
        holder.titleView.setText(item.getTitle());
        holder.descriptionView.setText(item.getDescription());
        // fitCenter scales the thumbnail to fit inside the view, and the error drawable is shown
        // when the thumbnail cannot be loaded.
        RequestOptions options = new RequestOptions()
            .fitCenter()
            .error(R.drawable.ic_broken_video);
        // into replaces any request Glide still has on this recycled image view, so an older row's
        // thumbnail cannot land here.
        this.glideManager.load(String.format(THUMBNAIL_URL_FORMAT, item.getId()))
            .apply(options)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.imageView);
    }

    private static final class YoutubeVideoViewHolder extends RecyclerBlockViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView descriptionView;

        private YoutubeVideoViewHolder(View itemView, RecyclerBlockAdapter adapter) {
            super(itemView, adapter);
            this.imageView = itemView.findViewById(R.id.image);
            this.titleView = itemView.findViewById(R.id.title);
            this.descriptionView = itemView.findViewById(R.id.description);
        }
    }
}
