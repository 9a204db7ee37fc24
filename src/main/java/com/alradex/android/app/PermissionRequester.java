/*
 * Requests one runtime permission at a time and delivers the answer to a callback keyed by request
 * code. If the permission is already granted, request calls the callback at once. Otherwise it
 * stores the callback in a static map, shows a rationale dialog first when the platform advises
 * it, and asks the system. The activity has to forward its permission result to
 * dispatchPermissionResult. That method reports granted or denied for the first permission and
 * then removes the entry.
 */
package com.alradex.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.alradex.android.R;
import com.alradex.android.constants.PermissionConstants;

import java.util.HashMap;
import java.util.Map;

public class PermissionRequester {
	/**
	 * HashMap with Integer keys, used instead of SparseArray. Being static, it is shared by all
	 * activities in the process, and an entry lives until its result is dispatched.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, AlradexBaseActivity.PermissionCallback> callbacks = new HashMap<>();

	private static void removeCallback(int requestCode) {
		callbacks.remove(requestCode);
	}

	public static void request(@NonNull final AlradexBaseActivity activity, @NonNull final String permission,
							   final int requestCode, @Nullable AlradexBaseActivity.PermissionCallback callback) {

		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			// Stored before asking, including a null callback. A second request with the same code
			// replaces the earlier callback.
			callbacks.put(requestCode, callback);

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				// The message includes the permission name and a description for the code. The
				// description is null for codes that getPermissionDescription does not list.
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.permission_rationale_format, permission, getPermissionDescription(
								activity, requestCode)))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
			}
		} else {
			// Already granted: the callback runs synchronously and nothing is stored.
			if (callback != null) {
				callback.onCheckPermission(activity, permission, requestCode, true);
			}
		}
	}

	static void dispatchPermissionResult(@NonNull AlradexBaseActivity activity, int requestCode,
										 @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Codes not listed here are ignored, and their stored callbacks are not called.
		switch (requestCode) {
			default:
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_CALL_PHONE:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_UPLOAD_IMAGE:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_CAMERA:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_GET_ACCOUNTS:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_AUTHENTICATE_ACCOUNTS:
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_RECORD_AUDIO:
				AlradexBaseActivity.PermissionCallback callback = callbacks.get(requestCode);

				// Only the first result is checked. Empty arrays count as denied and pass a null
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (callback != null) {
						callback.onCheckPermission(activity, permissions[0], requestCode, true);
					}
				} else {
					if (callback != null) {
						callback.onCheckPermission(activity, permissions.length > 0 ? permissions[0] : null, requestCode, false);
					}
				}
				// Removed after either outcome, so the next request with this code starts fresh.
				removeCallback(requestCode);
				break;
		}
	}

	@Nullable
	public static String getPermissionDescription(@NonNull Context context, int requestCode) {
		String extendedInfo = null;
		switch (requestCode) {
			default:
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_AUTHENTICATE_ACCOUNTS:
				extendedInfo = context.getString(R.string.permission_desc_authenticate_accounts);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_GET_ACCOUNTS:
				extendedInfo = context.getString(R.string.permission_desc_get_accounts);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION:
				extendedInfo = context.getString(R.string.permission_desc_access_coarse_location);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
				extendedInfo = context.getString(R.string.permission_desc_access_fine_location);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
				extendedInfo = context.getString(R.string.permission_desc_write_external_storage);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_CAMERA:
				extendedInfo = context.getString(R.string.permission_desc_camera);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_UPLOAD_IMAGE:
				extendedInfo = context.getString(R.string.permission_desc_upload_image);
				break;
			case PermissionConstants.RequestCode.PERMISSION_REQUEST_CALL_PHONE:
				extendedInfo = context.getString(R.string.permission_desc_call_phone);
				break;
		}
		return extendedInfo;
	}
}
