/*
 * Wires one source data block to one destination block, either a UI block or another data block.
 * The constructor calls join, which registers this object for the source's status and UI-add
 * callbacks and adds a UI destination to the source. When the source reports new data,
 * onDataUpdated first offers it to the overridable bind hook. If bind returns false, it fills a UI
 * destination according to the kind of source block, or asks a data destination to run its own
 * query. The beginRequest and endRequest hooks bracket each request, and cleanUp drops the status
 * listener.
 */
package com.alradex.android.block.pipeline;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.Block;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.JsonDataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.data.StringDataBlock;
import com.alradex.android.block.ui.ButtonBlock;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.block.ui.LabelBlock;
import com.alradex.android.block.ui.MapListBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.StarRatingBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.block.ui.WebBlock;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public class PipelineBlock implements Block, DataBlock.OnUiBlockAddListener,
                                      DataBlock.StatusChangeListener {
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_ALTERNATE = 1;

    protected final Context mContext;
    protected final String mBlockId;
    protected final int mType;
    protected final DataBlock mSrcDataBlock;
    protected final Block mDstBlock;
    /**
     * Extra binding arguments, read only for a JsonDataBlock source. Index 0 is the model
     * attribute name; index 1 is an optional format string.
     */
    protected final Object[] mDataBlockArgs;
    /**
     * Package-private and null until setBlockManager is called; getBlockManager hands back
     * whatever is stored.
     */
    BlockManager blockManager;

    public PipelineBlock(@NonNull Context ctx, @NonNull String id,
                         int type, DataBlock sourceDataBlock,
                         Block destBlock, Object ... args) {
        mContext = ctx;
        mBlockId = id;
        mType = type;
        mSrcDataBlock = sourceDataBlock;
        mDstBlock = destBlock;
        mDataBlockArgs = args;

        // Runs from the constructor, so the pipeline is registered as soon as it exists; an
        // override of join in a subclass would run before that subclass's own fields are assigned.
        join();
    }

    @Override
    public void setBlockManager(@NonNull BlockManager manager) {
        blockManager = manager;
    }

    @NonNull
    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @NonNull
    @Override
    public String getBlockId() {
        return mBlockId;
    }

    public int getType() {
        return mType;
    }

    @NonNull
    @Override
    public Context getContext() {
        return mContext;
    }


    @Override
    public void onAdd(UiBlock uiBlock) {
        // Only logs; adding a UI block needs no further work here.
        if (AlradexLog.DEBUG) {
            AlradexLog.d(uiBlock.toString());
        }
    }

    @Override
    public void onDataRequested() {
        // The source asking for data is what starts the beginRequest hook.
        beginRequest();
    }

    @Override
    public void onDataUpdated(boolean success, Object data, boolean dataRefreshed) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("success: %b, data class: %s", success,
                    data != null ? data.getClass().getName() : "<unknown>");

            if (!success && data != null && data instanceof Exception) {
                // The data block has already toasted the server's reason; a debug run also
                // names the kind of failure.
                showRequestError((Exception) data);
            }
        }

        // A true result from bind means a subclass handled the data and the default binding is
        // skipped. A destination that is neither a UiBlock nor a DataBlock gets nothing.
        if (!bind(mSrcDataBlock, mDstBlock, data, dataRefreshed)) {
            if (mDstBlock instanceof UiBlock) {
                bindUi(data, dataRefreshed);
            } else if (mDstBlock instanceof DataBlock) {
                queryDestinationBlock(data, dataRefreshed);
            }
        }

        endRequest(success, data);
    }

    /**
     * Order matters: in Volley NoConnectionError is a NetworkError, so it must be tested first,
     * and plain VolleyError is the last fallback. An exception matching none of these types shows
     * no toast.
     */
    private void showRequestError(Exception exception) {
        // based on volley exceptions, show friendly error messages for user in toasts
        if (exception instanceof NoConnectionError) {
            ToastUtils.showToast(mContext, R.string.no_connection_error);
        } else if (exception instanceof NetworkError) {
            ToastUtils.showToast(mContext, R.string.network_error);
        } else if (exception instanceof AuthFailureError) {
            ToastUtils.showToast(mContext, R.string.auth_failure_error);
        } else if (exception instanceof ParseException) {
            ToastUtils.showToast(mContext, R.string.parse_error);
        } else if (exception instanceof ServerError) {
            ToastUtils.showToast(mContext, R.string.server_error);
        } else if (exception instanceof TimeoutError) {
            ToastUtils.showToast(mContext, R.string.timeout_error);
        } else if (exception instanceof VolleyError) {
            ToastUtils.showToast(mContext, R.string.volley_error);
        }

        if (exception instanceof VolleyError) {
            // networkResponse can be absent, for example when no connection was made, so details
            // are logged only when present.
            NetworkResponse networkResponse = ((VolleyError) exception).networkResponse;

            if (networkResponse != null) {
                AlradexLog.d("network response <notModified=%s, statusCode=%s, networkTimeMs=%s, headers=%s",
                        networkResponse.notModified, networkResponse.statusCode,
                        networkResponse.networkTimeMs, networkResponse.headers);
            }
        }
    }

    /**
     * Extension hook that receives the source, destination and payload. The default returns false
     * so the built-in binding runs.
     */
    protected boolean bind(DataBlock sourceDataBlock, Block destBlock,
                           Object data, boolean dataRefreshed) {
        return false;
    }

    private void bindUi(Object data, boolean dataRefreshed) {
        // Source kinds are tried from most specific to least: list, then string, then single JSON
        // model. The JSON case runs only when binding arguments were given. Any exception is
        // logged here, so endRequest in onDataUpdated still runs.
        try {
            if (mSrcDataBlock instanceof JsonListDataBlock) {
                bindListBlock((JsonListDataBlock)mSrcDataBlock, (UiBlock)mDstBlock, data, dataRefreshed);
            } else if (mSrcDataBlock instanceof StringDataBlock) {
                bindStringBlock((StringDataBlock)mSrcDataBlock, (UiBlock)mDstBlock);
            } else if (mSrcDataBlock instanceof JsonDataBlock && mDataBlockArgs != null) {
                bindJsonBlock((JsonDataBlock)mSrcDataBlock, (UiBlock)mDstBlock);
            }
        } catch (Exception exception) {
            AlradexLog.e(exception, "an exception has occurred.");
        }

        return;
    }

    private void queryDestinationBlock(Object data, boolean dataRefreshed) {
        // The destination fetches for itself with a query type chosen by DataBlockHelper; the
        // received data and refresh flag are not passed on.
        DataBlock block = (DataBlock)mDstBlock;

        block.query(DataBlockHelper.getQueryType(block), null);
    }

    private void bindListBlock(JsonListDataBlock dataBlock, UiBlock uiBlock,
                               Object data, boolean dataRefreshed) {
        // Scroll listeners are reset only on a refresh, before the new list is set, so an appended
        // page keeps its scroll state.
        if (dataRefreshed) {
            if (uiBlock instanceof RecyclerBlock) {
                ((RecyclerBlock)uiBlock).resetScrollListener();
            } else if (uiBlock instanceof MapListBlock) {
                // if this block is a MapListView or the counterpart of it,
                // reset the scroll listener of the list view
                ((MapListBlock)uiBlock).resetListScrollListener();
            }
        }

        // see if this ui block is one of the search ui blocks
        if (dataBlock.isInSearchMode() &&
                TextUtils.equals(uiBlock.getBlockId(), dataBlock.getUiBlockIdInSearchMode())) {
            // The search UI block gets the payload as it is, without the null or error handling of
            // the next branches.
            dataBlock.setItemList((List)data);
        } else if (data == null || data instanceof Exception) {
            // there is an error, set the list to null
            dataBlock.setItemList(null);
        } else if (data instanceof List) {
            if (AlradexLog.DEBUG) {
                AlradexLog.d("call dataBlock.setItemList(%d)", ((List)data).size());
            }

            // A payload that is neither null, an Exception nor a List leaves the current item list
            // untouched.
            dataBlock.setItemList((List)data);
        }

        return;
    }

    private void bindStringBlock(StringDataBlock dataBlock, UiBlock uiBlock) {
        // The string is read from the block, not from the callback payload. UI blocks other than a
        // button or label are ignored.
        if (uiBlock instanceof ButtonBlock) {
            ((ButtonBlock)uiBlock).setText((String)dataBlock.getData());
        } else if (uiBlock instanceof LabelBlock) {
            ((LabelBlock)uiBlock).setText((String)dataBlock.getData());
        }

        return;
    }

    private void bindJsonBlock(JsonDataBlock dataBlock, UiBlock uiBlock) {
        Object data = dataBlock.getData();

        // Anything other than a BaseModel, including null, is ignored silently.
        if (data == null || !(data instanceof BaseModel)) {
            return;
        }

        BaseModel model = (BaseModel)data;
        // The attribute name is required for every UI type below.
        String attributeName = (String)mDataBlockArgs[0];

        // The format string applies only when exactly two arguments were given; otherwise "%s" is
        // used. For example, args ("price", "$%s") with price 5 show "$5". Locale.US keeps number
        // formatting the same on every device.
        if (uiBlock instanceof ButtonBlock || uiBlock instanceof LabelBlock) {
            // if no format string is provided, use the default
            String format = mDataBlockArgs.length == 2 ? (String)mDataBlockArgs[1] : "%s";

            ((TextView)uiBlock).setText(String.format(Locale.US, format, model.get(attributeName)));
        } else if (uiBlock instanceof ImageBlock) {
            // The placeholder shows until Glide finishes loading. The attribute value is turned
            // into a string and parsed as a Uri.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.placeholder_image_black);

            ImageUtils.getGlideRequestManager(mContext)
                    .load(Uri.parse(String.valueOf(model.get(attributeName))))
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into((ImageBlock)uiBlock);
        } else if (uiBlock instanceof StarRatingBlock) {
            // the value stored must be a Float
            ((StarRatingBlock)uiBlock).setRating((Float)model.get(attributeName));
        } else if (uiBlock instanceof WebBlock) {
            // The attribute must hold a String. A valid URL is loaded; any other text is set as
            // the page content.
            String loc = (String)model.get(attributeName);

            if (URLUtil.isValidUrl(loc)) {
                ((WebBlock)uiBlock).loadUrl(loc);
            } else {
                ((WebBlock)uiBlock).setContent(loc);
            }
        }

        return;
    }

    /**
     * Empty hook for subclasses, called when the source requests data.
     */
    public void beginRequest() {
    }

    /**
     * Empty hook for subclasses, called after each binding attempt with the callback's success
     * flag and payload.
     */
    public void endRequest(boolean success, Object data) {
    }

    @Nullable
    public Block getDstBlock() {
        return mDstBlock;
    }

    @Nullable
    public DataBlock getDataBlock() {
        return mSrcDataBlock;
    }

    public void join() {
        // If either block is null, nothing is registered and this pipeline never receives
        // callbacks.
        if (mSrcDataBlock != null && mDstBlock != null) {
            // listen to status changes of the source data block
            mSrcDataBlock.addListener(this);

            // get notified when ui blocks are added to the source data block
            mSrcDataBlock.addOnUiBlockAddListener(this);

            if (mDstBlock instanceof UiBlock) {
                mSrcDataBlock.addUiBlock((UiBlock)mDstBlock);
            }
        }

        return;
    }

    @Override
    public void cleanUp() {
        // Removes only the status listener added in join.
        if (mSrcDataBlock != null) {
            mSrcDataBlock.removeListener(this);
        }

        return;
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            // Prints only in debug builds.
            AlradexLog.d(toString());
        }

        return;
    }

    @Override
    public String getSimpleInfo() {
        // For example: "com.alradex.android.block.pipeline.PipelineBlock (main)".
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // The destination is labelled UiBlock even when it is a data block.
        return getClass().getName() + " <id=" + mBlockId +
                ", DataBlock=" + mSrcDataBlock + ", UiBlock=" + mDstBlock + ">";
    }
}
