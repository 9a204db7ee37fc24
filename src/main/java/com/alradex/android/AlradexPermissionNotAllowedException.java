package com.alradex.android;

import android.support.annotation.NonNull;

/**
 * Runtime 환경에서 발생하는 Exception
 * 허용되지 않은 Permission 을 사용하려 할 경우 발생한다.
 */
public class AlradexPermissionNotAllowedException extends RuntimeException {
    /**
     * The message carries the permission string unchanged, as "permission (name) is not allowed."
     */
    public AlradexPermissionNotAllowedException(@NonNull String permission) {
        super(String.format("permission (%s) is not allowed.", permission));
    }
}
