/*
 * Request codes 1 to 10 for runtime permission requests. They return through
 * onRequestPermissionsResult, a separate callback from onActivityResult, so the overlap with the
 * activity request codes 3 to 6 does not clash.
 */
package com.alradex.android.constants;

public interface PermissionConstants {
    interface RequestCode {
        int PERMISSION_REQUEST_CALL_PHONE = 1;
        int PERMISSION_REQUEST_UPLOAD_IMAGE = 2;
        int PERMISSION_REQUEST_CAMERA = 3;
        int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4;
        int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;
        int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 6;
        int PERMISSION_REQUEST_GET_ACCOUNTS = 7;
        int PERMISSION_REQUEST_AUTHENTICATE_ACCOUNTS = 8;
        int PERMISSION_REQUEST_USE_CREDENTIALS = 9;
        int PERMISSION_REQUEST_RECORD_AUDIO = 10;
    }
}
