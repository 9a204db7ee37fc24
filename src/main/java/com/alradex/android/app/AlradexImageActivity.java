/*
 * Shows a swipeable gallery of the image Uris passed in the launching Intent and lets the user
 * download or share the current one. Tapping the gallery toggles the system UI, and a decor-view
 * visibility listener then slides and fades the toolbar to match and records the fullscreen flag.
 * Download goes through the storage permission callback into DownloadManager, whose broadcasts the
 * registered receiver turns into snackbars. Share loads the image from Glide's cache only, passes
 * it to ImageToFileTask and sends the resulting Uri through a chooser, and that file is deleted
 * when the chooser returns.
 */
package com.alradex.android.app;

import android.Manifest;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.task.ImageToFileTask;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public class AlradexImageActivity extends AlradexBaseActivity implements AlradexBaseActivity.PermissionCallback {
	/**
	 * Passed to startActivityForResult by shareUri; onActivityResult matches it to delete the file
	 * written for sharing.
	 */
	private static final int SHARE_REQUEST_CODE = 49;
	private ImageGalleryBlock imageGallery;
	/**
	 * Uri of the file from the latest share, kept until the chooser returns so onActivityResult
	 * can delete it; null when no share is pending.
	 */
	private Uri sharedImageUri;
	/**
	 * Glide target used by shareCurrentImage: onLoadStarted opens a progress dialog, a loaded
	 * drawable goes to convertImageToFileAndShare, and a failed load dismisses the dialog and
	 * shows a snackbar. On success the dialog stays open until the file task finishes.
	 */
	private final SimpleTarget<Drawable> shareTarget = new SimpleTarget<Drawable>() {
		public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
			shareDrawable(resource, transition);
		}

		public void shareDrawable(@NonNull Drawable resource, Transition<? super Drawable> glideAnimation) {
			convertImageToFileAndShare(resource);
		}

		@Override
		public void onLoadStarted(@Nullable Drawable placeholder) {
			requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.share_title, R.string.getting_data);
		}

		@Override
		public void onLoadFailed(@Nullable Drawable errorDrawable) {
			requestDismissProgressBar(false);
			SnackbarUtils.showSnackbar(imageGallery, R.string.failed_to_share);
		}
	};
	/**
	 * Registered in registerDownloadReceiver and unregistered in unregisterDownloadReceiver. Only
	 * completion broadcasts produce user feedback.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED, action)) {
				Utils.dumpIntent(intent);
			} else if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, action)) {
				Utils.dumpIntent(intent);
				// -1 is the default when the extra is absent; only a positive id counts as a
				// finished download, and anything else shows the failure snackbar.
				final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (id > 0) {
					SnackbarUtils.showSnackbar(imageGallery, R.string.download_image_success);
					DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					if (AlradexLog.DEBUG) {
						AlradexLog.d("uri downloaded: %s", downloadManager.getUriForDownloadedFile(id));
					}
				} else {
					SnackbarUtils.showSnackbar(imageGallery, R.string.download_image_failure);
				}
			}
		}
	};
	/**
	 * interpolator and toolbarOffset are set by initToolbarAnimation and read by animateToolbar.
	 */
	private TimeInterpolator interpolator;
	private int toolbarOffset;
	/**
	 * Written only by the system UI visibility listener; true while SYSTEM_UI_FLAG_FULLSCREEN is
	 * set.
	 */
	private boolean fullscreen;

	protected int getContentViewResourceId() {
		return R.layout.activity_image;
	}

	protected int getMenuResourceId() {
		return R.menu.activity_image_menu;
	}

	/**
	 * Moves the toolbar below the status bar by making its top margin the status bar height, since
	 * onPostInitialized makes the status bar translucent. The cast throws ClassCastException if
	 * the params are not MarginLayoutParams.
	 */
	protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
		if (android.os.Build.VERSION.SDK_INT > 16) {
			ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
			if (layoutParams != null) {
				((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight();
			}
		}
	}

	@Override
	protected boolean preventColorizeForUser() {
		return true;
	}

	/**
	 * Order matters. imageGallery must be found before loadImagesWithPermission can load into it.
	 * initToolbarAnimation must set the offset and interpolator before setToolbarVisible(false)
	 * triggers the visibility listener that animates with them.
	 */
	protected void onPostInitialized(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		// Without the "__imageData" extra there is nothing to show, so a toast is shown and the
		// activity finishes without registering the receiver.
		if (hasImageData(intent)) {
			registerDownloadReceiver();
			listenToSystemUiVisibility();
			setTranslucentStatus(true);
			setTranslucentToolbarBackground();
			initGallery();
			loadImagesWithPermission(intent);
			initToolbarAnimation();
			setToolbarVisible(false);
		} else {
			ToastUtils.showToast(this, R.string.error_not_enough_image_info);
			ActivityCompat.finishAfterTransition(this);
		}
	}

	private boolean hasImageData(Intent intent) {
		return intent != null && intent.hasExtra("__imageData");
	}

	private void listenToSystemUiVisibility() {
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The toolbar follows the system bars: with no SYSTEM_UI_FLAG_FULLSCREEN bit the
				// bars are showing and the toolbar slides in; with the bit set it slides out.
				if ((visibility&View.SYSTEM_UI_FLAG_FULLSCREEN)==0) {
					animateToolbar(true);
					fullscreen = false;
				}else {
					animateToolbar(false);
					fullscreen = true;
				}
			}
		});
	}

	private void initToolbarAnimation() {
		// Negative so that translationY lifts the toolbar by its own height plus the status bar
		// height, taking it fully off screen; e.g. a 56px toolbar under a 24px status bar gives
		// -80.
		toolbarOffset = -(getToolbarHeight() + getStatusBarHeight());
		interpolator = new DecelerateInterpolator(1.2f);
	}

	private void setToolbarVisible(boolean visible) {
		if (visible) {
			showSystemUI();
		}else {
			hideSystemUI();
		}
	}
	/**
	 * fullscreen is true while the bars are hidden, so passing it shows them and passing false
	 * hides them; each tap flips the current state.
	 */
	private void toggleFullscreen() {
		setToolbarVisible(fullscreen);
	}

	private void animateToolbar(boolean show) {
		// Showing animates to alpha 1 and translationY 0; hiding animates to alpha 0 and
		// toolbarOffset.
		toolbar.animate().setInterpolator(interpolator).alpha(show?1f:0).translationY(show?0:toolbarOffset);
	}
	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);
	}

	private void setTranslucentToolbarBackground() {
		toolbar.setBackgroundColor(Color.parseColor("#32000000"));
	}

	private void initGallery() {
		imageGallery = findViewById(R.id.images);
		imageGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});
	}

	/**
	 * The gallery is filled only after WRITE_EXTERNAL_STORAGE is granted; on denial no image list
	 * is set.
	 */
	private void loadImagesWithPermission(@Nullable final Intent intent) {
		PermissionRequester.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
			@Override
			public void onCheckPermission(@NonNull AlradexBaseActivity activity, @NonNull String permission, int requestCode, boolean granted) {
				if (granted) {
					loadImageList(intent);
				}
			}
		});
	}

	/**
	 * This activity is the callback, so the result arrives in onCheckPermission, which starts the
	 * download.
	 */
	private void requestDownloadPermission() {
		PermissionRequester.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, this);
	}

	/**
	 * The index is applied only when the extra is present and non-negative; -1 marks it absent and
	 * leaves the gallery at its default position.
	 */
	private void loadImageList(final Intent intent) {
		final ArrayList<Uri> imageUriList = intent.getParcelableArrayListExtra("__imageData");
		imageGallery.setImageList(imageUriList);
		final int currentIndex = intent.getIntExtra("__imageIndex", -1);
		if (currentIndex > -1) {
			imageGallery.moveToPosition(currentIndex, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.download) {
			requestDownloadPermission();
			handled = true;
		} else if (item.getItemId() == R.id.action_share) {
			handled = shareImage();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SHARE_REQUEST_CODE:
				// Runs whatever the chooser result is: the shared file is deleted and the field
				// cleared so a later result does not touch it. File(URI) throws
				// IllegalArgumentException unless the Uri is an absolute file-scheme Uri.
				if (sharedImageUri != null) {
					File file = new File(URI.create(sharedImageUri.toString()));
					if (file.delete()) {
						if (AlradexLog.DEBUG) {
							AlradexLog.d("file %s is removed.", file);
						}
					}
					sharedImageUri = null;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCheckPermission(@NonNull AlradexBaseActivity activity, @NonNull String permission, int requestCode, boolean granted) {
		if (granted) {
			if (downloadCurrentImage()) {
				SnackbarUtils.showSnackbar(imageGallery, R.string.downloading_image);
			} else {
				SnackbarUtils.showSnackbar(imageGallery, R.string.failed_to_download);
			}
		} else {
			ToastUtils.showToast(this, getString(R.string.permission_not_allowed_format, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		}
	}

	@Nullable
	private Uri getCurrentImageUri() {
		// Returns the list entry at the gallery's current position; the entry itself may be null.
		final int currentIndex = imageGallery.getCurrentPosition();
		return imageGallery.getImageList().get(currentIndex);
	}

	/**
	 * Only http and https Uris are queued, and the file name is the last "/" segment of the Uri
	 * string, so a string ending in "/a/b.jpg" is saved as "b.jpg" in the public Downloads
	 * directory. True is returned once the scheme check passes even if DownloadManager is
	 * unavailable; every other path logs and returns false.
	 */
	private boolean downloadCurrentImage() {
		boolean delivered = false;
		final Uri uri = getCurrentImageUri();
		if (uri != null) {
			final String[] parts = TextUtils.split(uri.toString(), "/");
			final String scheme = uri.getScheme();
			if (parts != null && parts.length > 0 && ("http".equals(scheme) || "https".equals(scheme))) {
				final String filename = parts[parts.length - 1];
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// The notification stays visible after completion, and the completion broadcast
				// reaches downloadReceiver.
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				if (downloadManager != null) {
					downloadManager.enqueue(request);
				}
				return true;
			}
		}
		if (AlradexLog.DEBUG) {
			AlradexLog.d("cannot download image. uri: %s", uri);
		}
		return delivered;
	}

	boolean shareImage() {
		return shareCurrentImage();
	}

	private boolean shareCurrentImage() {
		boolean result = false;
		final int currentIndex = imageGallery.getCurrentPosition();
		final Uri uri = imageGallery.getImageList().get(currentIndex);
		if (uri != null) {
			// onlyRetrieveFromCache makes Glide reuse the copy already loaded for display instead
			// of fetching again; if it is not cached the load fails and shareTarget reports the
			// failure. True means the request started, not that sharing succeeded.
			final RequestOptions options = new RequestOptions().onlyRetrieveFromCache(true);
			getGlideRequestManager().load(uri).apply(options).listener(new GlideLoadListener()).into(shareTarget);
			result = true;
		} else {
			SnackbarUtils.showSnackbar(imageGallery, R.string.nothing_to_share);
		}
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		deleteImageFilesIfFinishing();
	}

	/**
	 * Runs only when the activity is really finishing and the caller set "__deleteImageOnFinish";
	 * then each file-scheme Uri in "__imageData" is deleted and other schemes are left alone. The
	 * returned flag is false on every path.
	 */
	private boolean deleteImageFilesIfFinishing() {
		boolean shouldFinish = false;
		Intent intent = getIntent();
		// The file an image block wrote for this viewer is removed once the viewer finishes.
		if (intent != null && intent.getBooleanExtra("__deleteImageOnFinish", false) && isFinishing()) {
			for (Uri uri : intent.<Uri>getParcelableArrayListExtra("__imageData")) {
				if ("file".equals(uri.getScheme())) new File(uri.getPath()).delete();
			}
		}
		return shouldFinish;
	}

	@SuppressLint("StaticFieldLeak")
	private void convertImageToFileAndShare(Object object) {
		// The task runs on AsyncTask's thread pool, and onPostExecute runs on the main thread. It
		// closes the dialog opened by shareTarget, then shares the Uri, or shows a failure
		// snackbar when the Uri is null.
		new ImageToFileTask(this) {
			protected void onPostExecute(Uri uri) {
				onUriReady(uri);
			}

			protected void onPreExecute() {
			}

			protected void onUriReady(Uri uri) {
				requestDismissProgressBar(false);
				if (uri != null) {
					shareUri(uri);
				} else {
					SnackbarUtils.showSnackbar(imageGallery, R.string.failed_to_share);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
	}

	@Override
	void onFinalCleanUp() {
		super.onFinalCleanUp();
		unregisterDownloadReceiver();
	}

	private void unregisterDownloadReceiver() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, as
		// on the no-image-data path, which skips registration; the exception is only logged.
		try {
			unregisterReceiver(downloadReceiver);
		} catch (IllegalArgumentException iae) {
			AlradexLog.e(iae, "failed to unregister receiver, or already unregistered.");
		}
	}

	private void shareUri(Uri uri) {
		sharedImageUri = uri;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
		intent.setType("image/*");
		Intent chooseIntent = Intent.createChooser(intent, getString(R.string.share_title));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(chooseIntent, SHARE_REQUEST_CODE);
		}
	}

	/**
	 * Logs Glide load failures with their model; both callbacks return false, so Glide still
	 * delivers the resource or the failure to shareTarget.
	 */
	private final class GlideLoadListener implements RequestListener {
		@Override
		public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
			return handleResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
		}

		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
			AlradexLog.e(e, "** failed to load: %s", model);
			return false;
		}

		public boolean handleResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			return false;
		}
	}
}
