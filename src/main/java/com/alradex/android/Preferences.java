/*
 * Stores the app's login tokens, account email, intro and popup-banner state, push flags, PIN lock
 * settings and last-use time in one private SharedPreferences file per package. Every method is
 * static and reopens that file through getSharedPreferences, so callers hold no state and only
 * need a Context. Writers use commit, which writes synchronously and returns whether the write
 * succeeded. Readers fall back to fixed defaults when a key is absent. setAuth, getAuth and
 * clearAuth all touch the same eight auth keys, so adding an auth field means changing all three.
 */
package com.alradex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.auth.AuthInfo;
import com.alradex.android.util.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 시스템 Preferences 제어
 */
public class Preferences {
    /**
     * Each key below names one entry in the shared file. A key must keep the same value type
     * everywhere, because SharedPreferences getters throw ClassCastException when the stored type
     * differs.
     */
    public static final String SUFFIX_PREFERENCES_NAME = "AlradexPrivatePreferences";
    public static final String KEY_AUTHENTICATION_ACCESS_TOKEN = "__auth_access_token__";
    public static final String KEY_AUTHENTICATION_TOKEN_TYPE = "__auth_token_type__";
    public static final String KEY_AUTHENTICATION_REFRESH_TOKEN = "__auth_refresh_token__";
    public static final String KEY_AUTHENTICATION_SCOPE = "__auth_scope__";
    public static final String KEY_AUTHENTICATION_GROUP = "__auth_group__";
    public static final String KEY_AUTHENTICATION_ACCOUNT = "__auth_account__";
    public static final String KEY_AUTHENTICATION_EXPIRES_IN = "__auth_expires_in__";
    public static final String KEY_ACCOUNT_EMAIL = "__account_email__";
    public static final String KEY_AUTHENTICATION_AUTHENTICATED_AT = "__auth_authenticated_at__";
    public static final String KEY_INTRODUCTION_CONSUMED_KEY = "__introduction_consumed_key__";
    public static final String KEY_POPUP_BANNER_SKIP_UNTIL = "__popup_banner_skip_until__";
    public static final String KEY_POPUP_BANNER_URL = "__popup_banner_url__";
    public static final String KEY_VERSION = "__version__";
    public static final String KEY_LAST_USE_DATE = "__last_use_date__";
    public static final String KEY_SERVICE_LOCK = "service_lock";

    /**
     * These are two separate push flags, each read with a default of true, so push counts as
     * enabled until something stores false.
     */
    public static final String KEY_PUSH_ENABLED_FROM_PROVIDER = "__push_enabled_from_provider__";
    public static final String KEY_PUSH_ENABLED_FOR_ACTIVITY = "__push_enabled_for_activity__";

    /**
     * The admittance flag reads false when unset, and the password has its own key, so removing
     * the password leaves the flag as it was.
     */
    public static final String KEY_NEED_ADMITTANCE = "__need_admittance__";
    public static final String KEY_ADMITTANCE_PASSWORD = "__admittance_password__";

    public static String getPreferencesName(@NonNull Context context) {
        // Gives "<package>.AlradexPrivatePreferences", e.g.
        // "com.example.app.AlradexPrivatePreferences", so each package keeps its own file.
        return String.format("%s.%s", Utils.getPackageName(context), SUFFIX_PREFERENCES_NAME);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's own user id.
        return context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
    }

    /**
     * 로그인에 사용되는 token 값을 삭제한다.
     */
    public static boolean clearAuth(@NonNull Context context) {
        // Removes only the eight login keys, in one editor and one commit; the saved email and
        // every other setting stay.
        return Preferences.getSharedPreferences(context).edit()
                .remove(KEY_AUTHENTICATION_ACCESS_TOKEN)
                .remove(KEY_AUTHENTICATION_TOKEN_TYPE)
                .remove(KEY_AUTHENTICATION_REFRESH_TOKEN)
                .remove(KEY_AUTHENTICATION_SCOPE)
                .remove(KEY_AUTHENTICATION_GROUP)
                .remove(KEY_AUTHENTICATION_ACCOUNT)
                .remove(KEY_AUTHENTICATION_EXPIRES_IN)
                .remove(KEY_AUTHENTICATION_AUTHENTICATED_AT)
                .commit();
    }

    /**
     * 로그인에 사용되는 token 값을 저장한다.
     * @see AuthInfo
     */
    public static boolean setAuth(@NonNull Context context, @NonNull AuthInfo authInfo) {
        // Writes the same eight keys that clearAuth removes and getAuth reads. expiresIn and
        // authenticatedAt go in as longs, matching the getLong calls in getAuth.
        return Preferences.getSharedPreferences(context).edit()
                .putString(KEY_AUTHENTICATION_ACCESS_TOKEN, authInfo.getAccessToken())
                .putString(KEY_AUTHENTICATION_TOKEN_TYPE, authInfo.getTokenType())
                .putString(KEY_AUTHENTICATION_REFRESH_TOKEN, authInfo.getRefreshToken())
                .putString(KEY_AUTHENTICATION_SCOPE, authInfo.getScope())
                .putString(KEY_AUTHENTICATION_GROUP, authInfo.getGroup())
                .putString(KEY_AUTHENTICATION_ACCOUNT, authInfo.getAccount())
                .putLong(KEY_AUTHENTICATION_EXPIRES_IN, authInfo.getExpiresIn())
                .putLong(KEY_AUTHENTICATION_AUTHENTICATED_AT, authInfo.getAuthenticatedAt())
                .commit();
    }

    /**
     * 현재 저장된 Authentication(로그인 인증) 정보를 받아온다.
     * @see AuthInfo
     */
    @Nullable
    public static AuthInfo getAuth(@NonNull Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        // Missing strings come back as null and missing longs as 0. With nothing saved, the result
        // is an AuthInfo whose token fields are null rather than a null reference.
        AuthInfo authInfo = new AuthInfo();
        authInfo.setAccessToken(preferences.getString(KEY_AUTHENTICATION_ACCESS_TOKEN, null));
        authInfo.setTokenType(preferences.getString(KEY_AUTHENTICATION_TOKEN_TYPE, null));
        authInfo.setRefreshToken(preferences.getString(KEY_AUTHENTICATION_REFRESH_TOKEN, null));
        authInfo.setScope(preferences.getString(KEY_AUTHENTICATION_SCOPE, null));
        authInfo.setGroup(preferences.getString(KEY_AUTHENTICATION_GROUP, null));
        authInfo.setAccount(preferences.getString(KEY_AUTHENTICATION_ACCOUNT, null));
        authInfo.setExpiresIn(preferences.getLong(KEY_AUTHENTICATION_EXPIRES_IN, 0));
        authInfo.setAuthenticatedAt(preferences.getLong(KEY_AUTHENTICATION_AUTHENTICATED_AT, 0));

        return authInfo;
    }

    /**
     * 계정의 Email 값을 저장한다.
     */
    public static boolean setEmail(@NonNull Context context, @NonNull String email) {
        // Only one email is kept; each call replaces the previous value.
        return getSharedPreferences(context).edit().putString(KEY_ACCOUNT_EMAIL, email).commit();
    }

    /**
     * 계정의 Email 값을 반환한다.
     */
    @Nullable
    public static String getEmail(@NonNull Context context) {
        return getSharedPreferences(context).getString(KEY_ACCOUNT_EMAIL, null);
    }

    /**
     * Overwrites any earlier key, and a null key acts like deleteIntroductionConsumedKey, because
     * putString with null removes the entry.
     */
    public static boolean setIntroductionConsumedKey(@NonNull Context context, String key) {
        return getSharedPreferences(context).edit().putString(KEY_INTRODUCTION_CONSUMED_KEY, key).commit();
    }

    public static boolean deleteIntroductionConsumedKey(@NonNull Context context) {
        return getSharedPreferences(context).edit().remove(KEY_INTRODUCTION_CONSUMED_KEY).commit();
    }

    /**
     * Returns null when nothing was stored or after deleteIntroductionConsumedKey.
     */
    public static String getIntroductionConsumedKey(@NonNull Context context) {
        return getSharedPreferences(context).getString(KEY_INTRODUCTION_CONSUMED_KEY, null);
    }

    /**
     * 다시 보지 않음을 선택한 팝업 배너의 URL 과 disable until 저장
     */
    public static boolean setPopupBannerSkipUntil(@NonNull Context context, long until, String bannerUrl) {
        // Time and URL go in one commit, so the pair stays matched for getPopupBannerSkipUntil.
        return getSharedPreferences(context).edit()
                .putLong(KEY_POPUP_BANNER_SKIP_UNTIL, until)
                .putString(KEY_POPUP_BANNER_URL, bannerUrl)
                .commit();
    }

    /**
     * 다시 보지 않음을 선택한 팝업 배너의 disable until 반환
     * 저장된 URL 과 일치하지 않으면 -1 반환
     */
    public static long getPopupBannerSkipUntil(@NonNull Context context, String bannerUrl) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String savedBannerUrl = sharedPreferences.getString(KEY_POPUP_BANNER_URL, null);
        // Returns -1 when either URL is empty or the two differ. For example, saved "a" and asked
        // "b" gives -1, so a new banner URL ignores the old skip time.
        if (TextUtils.isEmpty(savedBannerUrl) || TextUtils.isEmpty(bannerUrl) || !StringUtils.equals(savedBannerUrl, bannerUrl)) {
            return -1L;

        }
        // Only reached when the URLs match; -1 also covers a matching URL with no stored time.
        return sharedPreferences.getLong(KEY_POPUP_BANNER_SKIP_UNTIL, -1L);
    }

    /**
     * PUSH 상태값 저장
     */
    public static boolean setPushEnabledFromProvider(
            @NonNull Context context, boolean enabled) {
        // Stored apart from the activity flag, so the two flags can hold different values.
        return getSharedPreferences(context).edit().putBoolean(KEY_PUSH_ENABLED_FROM_PROVIDER, enabled).commit();
    }

    /**
     * PUSH 상태값 반환 저장된 값이 없을 시 true 반환
     */
    public static boolean getPushEnabledFromProvider(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PUSH_ENABLED_FROM_PROVIDER, true);
    }

    /**
     * PUSH 상태값 저장
     */
    public static boolean setPushEnabledForActivity(@NonNull Context context, boolean enabled) {
        return getSharedPreferences(context).edit().putBoolean(KEY_PUSH_ENABLED_FOR_ACTIVITY, enabled).commit();
    }

    /**
     * PUSH 상태값 반환 저장된 값이 없을 시 true 반환
     */
    public static boolean getPushEnabledForActivity(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PUSH_ENABLED_FOR_ACTIVITY, true);
    }

    /**
     * PIN 설정 상태값 저장
     */
    public static boolean setNeedAdmittance(@NonNull Context context, boolean enabled) {
        return getSharedPreferences(context).edit().putBoolean(KEY_NEED_ADMITTANCE, enabled).commit();
    }

    /**
     * PIN 설정 상태값 반환 저장된 값이 없을 시 false 반환
     */
    public static boolean getNeedAdmittance(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_NEED_ADMITTANCE, false);
    }

    /**
     * PIN 설정 비밀번호 저장
     */
    public static boolean setAdmittancePassword(@NonNull Context context, String password) {
        // Stores the password string as given, in the same private file as the other keys.
        return getSharedPreferences(context).edit().putString(KEY_ADMITTANCE_PASSWORD, password).commit();
    }

    /**
     * PIN 설정 비밀번호 반환
     */
    public static String getAdmittancePassword(@NonNull Context context) {
        return getSharedPreferences(context).getString(KEY_ADMITTANCE_PASSWORD, null);
    }

    /**
     * Removes only the password; the need-admittance flag keeps its value.
     */
    public static boolean deleteAdmittancePassword(@NonNull Context context) {
        return getSharedPreferences(context).edit().remove(KEY_ADMITTANCE_PASSWORD).commit();
    }

    /**
     * Returns 0 when no date was ever stored.
     */
    public static long getLastUseDate(Context context) {
        return getSharedPreferences(context).getLong(KEY_LAST_USE_DATE, 0);
    }

    /**
     * Stores the value unchanged, with no rounding to a day.
     */
    public static boolean setLastUseDate(Context context, long currentDateInMillis) {
        return getSharedPreferences(context).edit().putLong(KEY_LAST_USE_DATE, currentDateInMillis).commit();
    }
}
