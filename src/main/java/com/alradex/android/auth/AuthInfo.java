/*
 * Holds one signed-in session as plain fields that Gson fills by their serialized names and that
 * the rest of the app reads and writes through getters and setters. getGroups turns the
 * comma-separated group field into a cleaned array, and toString gives a log line without tokens.
 */
package com.alradex.android.auth;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in session. Gson fills it from the "data" object of the sign-in reply; Preferences
 * stores and restores it field by field. account is the e-mail the user signed in with.
 */
public class AuthInfo {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("scope")
    private String scope;

    /**
     * Comma separated group names, e.g. "Staff,Editors".
     */
    @SerializedName("group")
    private String group;

    @SerializedName("account")
    private String account;

    /**
     * Lifetime of the access token in seconds; 0 means it does not expire.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    /**
     * Epoch milliseconds of the sign-in.
     */
    @SerializedName("authenticated_at")
    private long authenticatedAt;

    /**
     * Gson uses this no-argument constructor when it builds the object from the reply, so fields
     * absent from the reply stay null or 0.
     */
    public AuthInfo() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * The groups of getGroup, trimmed, without empty names; an empty array when there is none.
     */
    public String[] getGroups() {
        // A null or empty group gives an empty array, never null.
        if (TextUtils.isEmpty(group)) {
            return new String[0];
        }
        // split drops trailing empty pieces, so "Staff," yields only "Staff"; empty or blank
        // pieces between names are dropped by the loop.
        String[] names = group.split(",");
        int count = 0;
        for (String name : names) {
            if (!name.trim().isEmpty()) {
                // Kept names are packed to the front of the same array; count never passes the
                // read position, so no unread entry is overwritten. Example: "Staff, ,Editors "
                // splits into "Staff", " ", "Editors " and keeps "Staff" and "Editors" with count
                // 2.
                names[count++] = name.trim();
            }
        }
        String[] groups = new String[count];
        // Copies only the packed part, so leftover entries past count are dropped.
        System.arraycopy(names, 0, groups, 0, count);
        return groups;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public long getAuthenticatedAt() {
        return authenticatedAt;
    }

    public void setAuthenticatedAt(long authenticatedAt) {
        this.authenticatedAt = authenticatedAt;
    }

    @Override
    public String toString() {
        // The tokens are left out so that debug logs do not carry them.
        return String.format("%s <account=%s, tokenType=%s, scope=%s, group=%s, expiresIn=%s, authenticatedAt=%s>",
                getClass().getName(), account, tokenType, scope, group, expiresIn, authenticatedAt);
    }
}
