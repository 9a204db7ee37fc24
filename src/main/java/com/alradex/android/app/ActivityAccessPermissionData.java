/*
 * Pairs an activity with an access type and optional group names, exposing them only through
 * getters.
 */
package com.alradex.android.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ActivityAccessPermissionData {
    public enum AccessPermissionType {PUBLIC, MEMBERS_ONLY, GROUPS_ONLY}

    private AlradexBaseActivity activity;
    private AccessPermissionType type;
    private String[] groups;

    public ActivityAccessPermissionData(
        @NonNull AlradexBaseActivity activity,
        @NonNull AccessPermissionType type,
        String... groups) {

        this.activity = activity;
        this.type = type;
        this.groups = groups;
    }

    @NonNull
    public AlradexBaseActivity getActivity() {
        return activity;
    }

    @NonNull
    public AccessPermissionType getType() {
        return type;
    }

    /**
     * Null only when the constructor received an explicit null array; called with no varargs, it
     * is an empty array.
     */
    @Nullable
    public String[] getGroups() {
        return groups;
    }
}
