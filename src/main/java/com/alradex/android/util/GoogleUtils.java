/*
 * Wraps Google Play services for location: checking that the services are usable, then checking
 * location settings and starting fused location updates once settings and permissions allow. A
 * caller uses checkGooglePlayServices first, then listenLocationUpdates, which hands off to
 * startLocationUpdates only when the settings check succeeds; removeLocationUpdates stops what
 * that path started. The settings check and the permission requests are asynchronous, so their
 * outcomes arrive through task listeners, the activity's result handling and permission callbacks
 * rather than through return values. Request codes come from ActivityConstants and
 * PermissionConstants so the activity can tell the replies apart.
 */
package com.alradex.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.PermissionConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleUtils {
    public static boolean checkGooglePlayServices(@NonNull Activity activity,
                                                  @Nullable DialogInterface.OnCancelListener onCancelListener) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any value other than SUCCESS, such as missing or outdated services, is reported through
        // the error dialog below.
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        boolean googlePlayServiceAvailable = true;
        if (result != ConnectionResult.SUCCESS) {
            googlePlayServiceAvailable = false;
        /* This is an alert Dialog-Box
        "Google Play services is unavailable or outdated." */
            Dialog dialog = googleAPI.getErrorDialog(activity, result, ActivityConstants.RequestCode.REQUEST_CHECK_GOOGLE_API_AVAILABILITY, onCancelListener);
            dialog.show();
        }
        return googlePlayServiceAvailable;
    }

    public static void removeLocationUpdates(@NonNull GoogleApiClient googleApiClient, @NonNull LocationListener listener) {
        // Must be given the same listener that was passed to requestLocationUpdates in
        // startLocationUpdates for those updates to stop.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, listener);
    }


    public static boolean listenLocationUpdates(@NonNull final AlradexBaseActivity activity,
                                                @NonNull final GoogleApiClient googleApiClient,
                                                @NonNull final LocationRequest locationRequest,
                                                @NonNull final LocationListener listener) {

        // setAlwaysShow(true) asks for the settings dialog to be shown whenever settings need
        // changing, with no option to skip it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest).setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Listeners registered with the activity are dropped when it stops, so no callback runs
        // after that.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // All location settings are satisfied. The client can initialize location requests here.
                        startLocationUpdates(activity, googleApiClient, locationRequest, listener);
                    }
                });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The cast expects every failure from the settings task to be an ApiException
                // carrying a status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The user's choice comes back to the activity's onActivityResult
                            // under this request code; no updates are started on this path here.
                            resolvable.startResolutionForResult(activity, ActivityConstants.RequestCode.REQUEST_LOCATION_RESOLUTION_REQUIRED);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                    // Any status code other than these two is ignored, so no updates start and
                    // nothing is shown.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        ToastUtils.showToast(activity, R.string.location_disabled);
                        break;
                }
            }
        });

        // Returns true whatever happens; the settings result arrives later through the listeners
        // above.
        return true;
    }

    private static void startLocationUpdates(final AlradexBaseActivity baseActivity,
                                             final GoogleApiClient googleApiClient,
                                             final LocationRequest locationRequest,
                                             final LocationListener listener) {

        // Permissions are asked one after the other: coarse first, and fine only from inside the
        // coarse callback, so only one request is pending at a time.
        baseActivity.requestCheckPermission(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION,
                new AlradexBaseActivity.PermissionCallback() {

                    @Override
                    public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, final boolean coarseResult) {
                        // Uses the activity handed to the callback for the second request, and
                        // captures the coarse result for the inner callback.
                        activity.requestCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION, PermissionConstants.RequestCode.PERMISSION_REQUEST_ACCESS_FINE_LOCATION,
                                new AlradexBaseActivity.PermissionCallback() {
                                    @Override
                                    public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, final boolean fineResult) {
                                        // Either grant is enough, e.g. coarse granted and fine
                                        // denied still starts updates; only two denials leave
                                        // updates off.
                                        if (coarseResult || fineResult) {
                                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, listener);
                                        }
                                    }
                                });
                    }
                });
    }
}
