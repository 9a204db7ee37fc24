// Stand-in for the BigImageView library (com.github.piasy.biv): only what the app calls.
package com.github.piasy.biv.loader;

import java.io.File;

/**
 * Holds the callback through which BigImageView reports the loading of one image.
 */
public interface ImageLoader {

    /**
     * Called on the main thread: onStart when the load begins, then onFinish and onSuccess with the
     * image file, or onFail.
     */
    interface Callback {
        /**
         * This stub's BigImageView never calls this, onCacheMiss or onProgress.
         */
        void onCacheHit(File image);

        void onCacheMiss(File image);

        void onStart();

        void onProgress(int progress);

        void onFinish();

        void onSuccess(File image);

        void onFail(Exception error);
    }
}
