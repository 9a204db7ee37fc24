/*
 * Decides whether an AuthInfo may open a screen under one of four access types, and carries a
 * message resource id for the caller to show when access is refused.
 */
package com.alradex.android.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.auth.AuthInfo;

import org.apache.commons.lang3.ArrayUtils;

public class ActivityAccessPermission {
    public enum AccessPermissionType {
        NOT_ALLOWED, PUBLIC, MEMBERS_ONLY, GROUPS_ONLY
    }

    private ActivityAccessPermission.AccessPermissionType type;
    private String[] groups;

    private int messageResId;

    public ActivityAccessPermission(
        @NonNull AccessPermissionType type,
        int messageResId,
        String... groups) {

        this.type = type;
        this.messageResId = messageResId;
        this.groups = groups;
    }

    public int getMessage() {
        return messageResId;
    }

    boolean checkAccess(@Nullable AuthInfo authInfo) {
        // Starts denied, so NOT_ALLOWED and every unmatched case return false.
        boolean result = false;

        switch(type) {
            case PUBLIC:
                result = true;
                break;

            case MEMBERS_ONLY:
                result = (authInfo != null);
                break;

            case GROUPS_ONLY:
                // Grants access when any of the user's groups appears in the configured groups.
                // For example, configured {"admin","staff"} and user {"guest","staff"} returns
                // true on "staff". A null AuthInfo, or an empty group array on either side, denies
                // access.
                if ((authInfo != null) && !ArrayUtils.isEmpty(this.groups)) {
                    String[] authGroups = authInfo.getGroups();

                    if (!ArrayUtils.isEmpty(authGroups)) {
                        for (String group : authGroups) {
                            if (ArrayUtils.contains(groups, group)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                break;
        }

        return result;
    }
}
