/*
 * Builds the profile network requests, reads their JSON replies, and maps between profile field
 * names and their integer field types. The get-profile and get-fields requests go through
 * NetworkUtils.createJsonRequest. The edit request is built by hand as a PUT ProfileNetworkRequest
 * with retries. Parsed ProfileFieldInfo arrays feed getFieldInfoForField and
 * getExtraFieldInfoList, which split server-defined fields from the fixed set in
 * PREDEFINED_FIELDS. The field-type helpers (editability, title, input type, maximum lines,
 * display value) key on the same type numbers that FIELD_NAMES indexes, so a new type needs an
 * entry there and in each switch that should handle it.
 */
package com.alradex.android.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.constants.ProfileConstants.ProfileField;
import com.alradex.android.constants.ProfileConstants.ProfileFieldType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.ProfileNetworkRequest;
import com.alradex.android.service.profile.Profile;
import com.alradex.android.service.profile.ProfileFieldInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile requests ("<base>/profile"), their parsers, and the mapping between profile field
 * names (ProfileConstants.ProfileField) and field types (ProfileConstants.ProfileFieldType).
 */
public class ProfileUtils {

    /**
     * Field names indexed by field type 0-13; 0 has none.
     */
    private static final String[] FIELD_NAMES = {null, ProfileField.ID, ProfileField.EMAIL, ProfileField.USERNAME,
            ProfileField.JOINED, ProfileField.PHOTO, ProfileField.PHONE, ProfileField.COMPANY, ProfileField.ADDRESS,
            ProfileField.OFFICE, ProfileField.STATEMENT, ProfileField.PHONE2, ProfileField.ZIP_CODE, ProfileField.NAME};

    /**
     * Aliases treated as built-in fields. This is a wider set than FIELD_NAMES: it also holds the
     * following, friend and count fields, which have no field type.
     */
    private static final Set<String> PREDEFINED_FIELDS = new HashSet<>(Arrays.asList(ProfileField.ID,
            ProfileField.EMAIL, ProfileField.USERNAME, ProfileField.FOLLOWING, ProfileField.FRIEND, ProfileField.JOINED,
            ProfileField.POST_COUNT, ProfileField.LIKE_COUNT, ProfileField.COMMENT_COUNT, ProfileField.BOOKMARK_COUNT,
            ProfileField.PHONE2, ProfileField.STATEMENT, ProfileField.OFFICE, ProfileField.PHONE, ProfileField.COMPANY,
            ProfileField.ADDRESS, ProfileField.ZIP_CODE, ProfileField.NAME, ProfileField.PHOTO,
            ProfileField.FOLLOWING_COUNT, ProfileField.FOLLOWER_COUNT));

    /**
     * GET "<base>/profile?user_id=<uid>".
     */
    public static NetworkRequest<JSONObject> createGetProfileRequest(@NonNull Context context, int uid,
                                                                   @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // uid goes into the query as plain decimal, e.g. 42 gives "<base>/profile?user_id=42".
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.GET, String.format("%s/%s?user_id=%s", Utils.getBaseUrl(context), "profile", uid), listener);
    }

    /**
     * GET "<base>/profile?email=<email>", the e-mail URL-encoded.
     */
    public static NetworkRequest<JSONObject> createGetProfileRequest(@NonNull Context context, String email,
                                                                   @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // Uri.encode escapes reserved characters such as '+' and '@', so the whole address stays
        // one query value and a '+' is not read as a space.
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.GET, String.format("%s/%s?email=%s", Utils.getBaseUrl(context), "profile", Uri.encode(email)), listener);
    }

    /**
     * GET "<base>/profile/fields".
     */
    public static NetworkRequest<JSONObject> createGetProfileFieldsRequest(@NonNull Context context,
                                                                         @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        // The reply to this request is what getProfileFieldsInfo reads.
        return NetworkUtils.createJsonRequest(context, NetworkConstants.Http.Method.GET, String.format("%s/%s", Utils.getBaseUrl(context), "profile/fields"), listener);
    }


    /**
     * PUT "<base>/profile" for the signed-in user: a multipart of the items, "photo" as a file
     * part (or empty text to remove it), the others as text.
     */
    public static NetworkRequest<JSONObject> createEditProfileRequest(@NonNull Context context, List<MultipartItem> items,
                                                                    @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        String url = String.format("%s/%s", Utils.getBaseUrl(context), "profile");
        NetworkRequestInfo info = new NetworkRequestInfo(context, NetworkConstants.Http.Method.PUT, url, null, null);
        // Uses the shared default retry count, as the other hand-built POST and PUT requests in
        // these utilities do.
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> networkRequest = new ProfileNetworkRequest(context, info, items);
        // The listener is optional; with null the request is returned without one.
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    /**
     * The profile in "data", or null when "data" is missing or is not an object.
     */
    @Nullable
    public static Profile getProfile(JSONObject json) {
        // A null json, and a "data" value that is absent or not a JSONObject, all fall to the
        // error branch, since optJSONObject returns null in those cases.
        JSONObject data = json != null ? json.optJSONObject("data") : null;
        if (data == null) {
            AlradexLog.e("failed to parse profile.");
            return null;
        }
        // Reading the individual fields is left to Profile.setFields; this method only checks that
        // an object is present.
        Profile profile = new Profile();
        profile.setFields(data);
        return profile;
    }

    /**
     * The field definitions in "data.items"; an empty list when there are none or they cannot be
     * read.
     */
    @NonNull
    public static List<ProfileFieldInfo> getProfileFieldsInfo(JSONObject json) {
        // The list is created first so every failure path still returns it, empty, rather than
        // null.
        List<ProfileFieldInfo> infos = new ArrayList<>();
        try {
            // getJSONObject and getJSONArray throw JSONException if "data" or "items" is missing
            // or of another type. A null json ends in the NullPointerException caught below.
            JSONArray items = json.getJSONObject("data").getJSONArray("items");
            // Gson reads the array back from its text form. An element that does not fit
            // ProfileFieldInfo raises JsonSyntaxException. Because addAll runs only after the
            // whole array is read, a failed parse adds nothing to the list.
            ProfileFieldInfo[] array = new Gson().fromJson(items.toString(), ProfileFieldInfo[].class);
            if (array != null) {
                infos.addAll(Arrays.asList(array));
            }
        } catch (JSONException | JsonSyntaxException | NullPointerException e) {
            AlradexLog.e(e, "failed to parse profile fields.");
        }
        return infos;
    }

    /**
     * Returns the first info whose alias equals field, or null; null entries are skipped.
     * TextUtils.equals treats two nulls as equal, so a null field matches the first info with a
     * null alias.
     */
    @Nullable
    public static ProfileFieldInfo getFieldInfoForField(@Nullable ProfileFieldInfo[] infos, String field) {
        if (infos != null) {
            for (ProfileFieldInfo info : infos) {
                if (info != null && TextUtils.equals(info.getAlias(), field)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The infos whose alias is not a predefined profile field, in their order.
     */
    @NonNull
    public static List<ProfileFieldInfo> getExtraFieldInfoList(@Nullable ProfileFieldInfo[] infos) {
        // Null entries are dropped. A null alias counts as extra, because the predefined set never
        // contains null.
        List<ProfileFieldInfo> extras = new ArrayList<>();
        if (infos != null) {
            for (ProfileFieldInfo info : infos) {
                if (info != null && !isPredefinedField(info.getAlias())) {
                    extras.add(info);
                }
            }
        }
        return extras;
    }

    /**
     * Exact, case-sensitive match against PREDEFINED_FIELDS.
     */
    public static boolean isPredefinedField(String key) {
        return PREDEFINED_FIELDS.contains(key);
    }

    /**
     * The user may change name, phones, zip code, address, company, office and statement.
     */
    public static boolean editable(int fieldType) {
        // Types not listed, such as ID, EMAIL, USERNAME, JOINED, PHOTO and UNDEFINED, fall to
        // default and are read-only.
        switch (fieldType) {
            case ProfileFieldType.NAME:
            case ProfileFieldType.PHONE:
            case ProfileFieldType.PHONE2:
            case ProfileFieldType.ZIP_CODE:
            case ProfileFieldType.ADDRESS:
            case ProfileFieldType.COMPANY:
            case ProfileFieldType.OFFICE:
            case ProfileFieldType.STATEMENT:
                return true;
            default:
                return false;
        }
    }

    /**
     * e.g. "phone2" gives 11; an unknown name gives 0 (UNDEFINED).
     */
    public static int getFieldType(String fieldName) {
        // Starts at 1 to skip the null name at index 0. A null fieldName never matches, since
        // equals(null) is false, and yields UNDEFINED.
        for (int type = 1; type < FIELD_NAMES.length; type++) {
            if (FIELD_NAMES[type].equals(fieldName)) {
                return type;
            }
        }
        return ProfileFieldType.UNDEFINED;
    }

    /**
     * The field name of a type, as sent in profile updates; null for an unknown type.
     */
    @Nullable
    public static String getFieldTypeAsString(int fieldType) {
        // The bounds check rejects 0, negatives and anything past the last index. With 14 names,
        // type 13 gives NAME and 14 gives null.
        return fieldType > 0 && fieldType < FIELD_NAMES.length ? FIELD_NAMES[fieldType] : null;
    }

    /**
     * The display title of a field type; empty for an unknown type.
     */
    @NonNull
    public static String getTitleForField(@NonNull Context context, int fieldType) {
        int resId;
        // Each case picks a string resource and breaks. Only the default returns early, so an
        // unknown type never reaches context.getString.
        switch (fieldType) {
            case ProfileFieldType.ID: resId = R.string.profile_field_id; break;
            case ProfileFieldType.EMAIL: resId = R.string.profile_field_email; break;
            case ProfileFieldType.USERNAME: resId = R.string.profile_field_username; break;
            case ProfileFieldType.JOINED: resId = R.string.profile_field_date_joined; break;
            case ProfileFieldType.PHOTO: resId = R.string.profile_field_photo; break;
            case ProfileFieldType.PHONE: resId = R.string.profile_field_phone; break;
            case ProfileFieldType.COMPANY: resId = R.string.profile_field_company; break;
            case ProfileFieldType.ADDRESS: resId = R.string.profile_field_address; break;
            case ProfileFieldType.OFFICE: resId = R.string.profile_field_office; break;
            case ProfileFieldType.STATEMENT: resId = R.string.statement; break;
            case ProfileFieldType.PHONE2: resId = R.string.profile_field_phone2; break;
            case ProfileFieldType.ZIP_CODE: resId = R.string.profile_field_zipcode; break;
            case ProfileFieldType.NAME: resId = R.string.profile_field_name; break;
            default: return "";
        }
        return context.getString(resId);
    }

    /**
     * The join date is shown as a readable date; other values as they are.
     */
    public static String getHumanReadableValue(int fieldType, String value) {
        // A null or empty join date is returned unchanged instead of being passed to
        // DateTimeUtils. Every other type returns value untouched, null included.
        if (fieldType == ProfileFieldType.JOINED && !TextUtils.isEmpty(value)) {
            return DateTimeUtils.getHumanReadableDate(value);
        }
        return value;
    }

    public static int getInputTypeForField(int fieldType) {
        // Builds the keyboard input type by OR-ing a class with a variation. Types not listed,
        // UNDEFINED included, get plain text.
        switch (fieldType) {
            case ProfileFieldType.EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case ProfileFieldType.PHONE:
            case ProfileFieldType.PHONE2:
                return InputType.TYPE_CLASS_PHONE;
            case ProfileFieldType.NAME:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            case ProfileFieldType.ZIP_CODE:
            case ProfileFieldType.ADDRESS:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Statement and address may take several lines, the other fields one.
     */
    public static int getMaxLinesForField(int fieldType) {
        // UNDEFINED and any unknown type also get a single line.
        switch (fieldType) {
            case ProfileFieldType.STATEMENT:
                return 5;
            case ProfileFieldType.ADDRESS:
                return 3;
            default:
                return 1;
        }
    }
}
