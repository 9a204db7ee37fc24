/*
 * Fetches and updates user profiles and profile field descriptions over the network, and turns the
 * parsed data into lists of profile element views. The request methods only build a request,
 * attach a fresh response listener and queue it. The listener later turns a JSON body or a Volley
 * error into a (code, reason, payload) call on the caller's callback. The element-list builders
 * attach a select listener, by default one that turns a tap into an email, a map lookup, a call
 * message, a comment list or a cart or order screen. Photo binding through Glide and plural-aware
 * count messages complete the helper.
 */
package com.alradex.android.service.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.app.AlradexUserArticlesActivity;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.block.data.Response;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.ProfileConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.GeoCoderUtil;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ProfileUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Helper class for profile information retrieval/management from cloud
 */
public class ProfileHelper {
    /**
     * Gets the profile of theme user specified by uid
     * @param context the context
     * @param uid the user id
     * @param callback the callback
     */
    public static void get(Context context, int uid, ProfileCallback callback) {
        // Each call builds its own ProfileResponseListener, so every callback is tied to exactly
        // one request.
        NetworkRequest<JSONObject> request = ProfileUtils.createGetProfileRequest(context, uid,
                new ProfileResponseListener(context, callback));
        // Queueing the request is what sends it; the method returns at once and the callback fires
        // later with 200 and the parsed profile, or with an error code and reason.
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Gets the profile of theme user specified by email
     * @param context the context
     * @param email the email address of user
     * @param callback the callback
     */
    public static void get(Context context, String email, ProfileCallback callback) {
        // Same flow as the uid lookup, keyed by email; success and failure reach the callback
        // through the same listener type.
        NetworkRequest<JSONObject> request = ProfileUtils.createGetProfileRequest(context, email,
                new ProfileResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Sends request to update profile of signed in user
     * @param context the context
     * @param items the updated profile information items
     * @param callback the callback
     */
    public static void update(Context context, List<MultipartItem> items, ProfileCallback callback) {
        // The items go out as multipart parts; a success response is parsed into a Profile exactly
        // as in get, so the callback gets the profile the server sends back.
        NetworkRequest<JSONObject> request = ProfileUtils.createEditProfileRequest(context, items,
                new ProfileResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Sends request to get profile field information
     * @param context the context
     * @param callback the callback
     */
    public static void getFields(Context context, ProfileFieldsCallback callback) {
        // Uses the fields listener, so on success the callback receives a list of ProfileFieldInfo
        // rather than a Profile.
        NetworkRequest<JSONObject> request = ProfileUtils.createGetProfileFieldsRequest(context,
                new ProfileFieldsResponseListener(context, callback));
        NetworkManager.getInstance(context).add(request);
    }

    /**
     * Helper function to create activities profile element list for supported components
     * @param activity the context
     * @param profile the profile
     * @param listener the element selection listener
     * @return list of elements
     */
    @NonNull
    public static List<? extends DefaultProfileElementView> createActivitiesElementList(@NonNull AlradexBaseActivity activity, @NonNull Profile profile, @Nullable DefaultProfileElementView.OnSelectListener listener) {
        // With no listener given, taps go to the default ProfileElementSelectListener bound to
        // this activity and profile.
        if (listener == null) listener = new ProfileElementSelectListener(activity, profile);
        List<DefaultProfileElementView> list = new ArrayList<>();
        // A negative count hides the element, while zero still shows it: a post count of 0 adds an
        // article element showing 0, and -1 adds none. Only this element is marked first, so if it
        // is skipped, no element in the list has first set.
        if (profile.getPostCount() > -1)
            list.add(new DefaultProfileElementView.Builder(activity)
                    .fieldType(ProfileConstants.ProfileFieldType.ARTICLE)
                    .viewMode(DefaultProfileElementView.MODE_ACTIVITY)
                    .contentIcon(R.drawable.ic_profile_write)
                    .content(R.string.article)
                    .count(profile.getPostCount())
                    .listener(listener)
                    .first(true)
                    .build());
        if (profile.getLikeCount() > -1)
            list.add(new DefaultProfileElementView.Builder(activity)
                    .fieldType(ProfileConstants.ProfileFieldType.LIKE)
                    .viewMode(DefaultProfileElementView.MODE_ACTIVITY)
                    .contentIcon(R.drawable.ic_profile_like)
                    .content(R.string.like)
                    .count(profile.getLikeCount())
                    .listener(listener)
                    .first(false)
                    .build());
        if (profile.getBookmarkCount() > -1)
            list.add(new DefaultProfileElementView.Builder(activity)
                    .fieldType(ProfileConstants.ProfileFieldType.BOOKMARK)
                    .viewMode(DefaultProfileElementView.MODE_ACTIVITY)
                    .contentIcon(R.drawable.ic_profile_bookmark)
                    .content(R.string.bookmark)
                    .count(profile.getBookmarkCount())
                    .listener(listener)
                    .first(false)
                    .build());
        // The order of the four checks fixes the display order: articles, likes, bookmarks,
        // comments. The list is empty when all four counts are negative.
        if (profile.getCommentCount() > -1)
            list.add(new DefaultProfileElementView.Builder(activity)
                    .fieldType(ProfileConstants.ProfileFieldType.COMMENT)
                    .viewMode(DefaultProfileElementView.MODE_ACTIVITY)
                    .contentIcon(R.drawable.ic_profile_comment)
                    .content(R.string.comment)
                    .count(profile.getCommentCount())
                    .listener(listener)
                    .first(false)
                    .build());
        return list;
    }

    /**
     * Helper function to create commerce profile element list for supported components
     * @param activity the context
     * @param profile the profile
     * @param listener the element selection listener
     * @return list of elements
     */
    @NonNull
    public static List<? extends DefaultProfileElementView> createCommerceElementList(@NonNull AlradexBaseActivity activity, @NonNull Profile profile, @Nullable DefaultProfileElementView.OnSelectListener listener) {
        // The profile is used only by the default listener; the cart and orders elements are added
        // for every profile and carry no count.
        if (listener == null) listener = new ProfileElementSelectListener(activity, profile);
        List<DefaultProfileElementView> list = new ArrayList<>();
        list.add(new DefaultProfileElementView.Builder(activity)
                .fieldType(ProfileConstants.ProfileFieldType.CART)
                .viewMode(DefaultProfileElementView.MODE_COMMERCE)
                .contentIcon(R.drawable.ic_shopping_cart2_black)
                .content(R.string.cart)
                .listener(listener)
                .first(true)
                .build());
        list.add(new DefaultProfileElementView.Builder(activity)
                .fieldType(ProfileConstants.ProfileFieldType.ORDERS)
                .viewMode(DefaultProfileElementView.MODE_COMMERCE)
                .contentIcon(R.drawable.ic_list_black)
                .content(R.string.order_history)
                .listener(listener)
                .first(false)
                .build());
        return list;
    }

    /**
     * Helper function to create basic info profile element list for supported components
     * @param activity the context
     * @param profile the profile
     * @param listener the element selection listener
     * @return list of elements
     */
    @NonNull
    public static List<? extends DefaultProfileElementView> createBasicInfoElementList(@NonNull AlradexBaseActivity activity, @NonNull Profile profile, @Nullable DefaultProfileElementView.OnSelectListener listener, boolean editMode) {
        List<DefaultProfileElementView> list = new ArrayList<>();
        // Edit mode drops any listener passed in, so taps trigger no action while editing; outside
        // edit mode a missing listener is replaced by the default one.
        if (editMode) listener = null;
        else {
            if (listener == null) listener = new ProfileElementSelectListener(activity, profile);
        }
        String email = profile.getEmail();
        // TextUtils.isEmpty treats null and "" alike, so an email, name, phone, phone2, zip code,
        // address or company that is null or empty adds no element.
        if (!TextUtils.isEmpty(email))
            list.add(new BasicInfoProfileElementView.Builder(activity, "email", email)
                    .listener(listener)
                    .first(true)
                    .editMode(editMode)
                    .build());
        String name = profile.getName();
        if (!TextUtils.isEmpty(name))
            list.add(new BasicInfoProfileElementView.Builder(activity, "name", name)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        String phone = profile.getPhone();
        if (!TextUtils.isEmpty(phone))
            list.add(new BasicInfoProfileElementView.Builder(activity, "phone", phone)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        String secondaryPhone = profile.getSecondaryPhone();
        if (!TextUtils.isEmpty(secondaryPhone))
            list.add(new BasicInfoProfileElementView.Builder(activity, "phone2", secondaryPhone)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        String zipCode = profile.getZipCode();
        if (!TextUtils.isEmpty(zipCode))
            list.add(new BasicInfoProfileElementView.Builder(activity, "zipcode", zipCode)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        String address = profile.getAddress();
        if (!TextUtils.isEmpty(address))
            list.add(new BasicInfoProfileElementView.Builder(activity, "address", address)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        String dateJoined = profile.getDateJoined();
        // Only null is checked here, as for office and statement below, so an empty string still
        // adds an element.
        if (dateJoined != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "date_joined", dateJoined)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        }
        // All three values are read up front, but the elements are added in the order company,
        // office, extra fields, statement.
        String company = profile.getCompany();
        String office = profile.getOffice();
        String statement = profile.getStatement();
        if (!TextUtils.isEmpty(company))
            list.add(new BasicInfoProfileElementView.Builder(activity, "company", company)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        if (office != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "office", office)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        }
        // Each extra field becomes a generic UNDEFINED element titled with the field name. Its
        // value is turned into text with String.valueOf.
        for (String extraField : profile.getExtraFields()) {
            list.add(new DefaultProfileElementView.Builder(activity)
                    .fieldType(ProfileConstants.ProfileFieldType.UNDEFINED)
                    .title(extraField)
                    .content(String.valueOf(profile.get(extraField)))
                    .editMode(editMode)
                    .viewMode(DefaultProfileElementView.MODE_INFO)
                    .listener(listener)
                    .build());
        }
        // Statement is always the last element, after every extra field.
        if (statement != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "statement", statement)
                    .listener(listener)
                    .editMode(editMode)
                    .build());
        }
        return list;
    }

    /**
     * Helper function to create list of {@link DefaultProfileElementView} based on profile field info
     * @param activity the activity
     * @param fieldInfos the profile field information
     * @param selectListener the element selection listener
     * @param editMode whether to show as edit mode
     * @return the list of {@link DefaultProfileElementView}
     */
    @NonNull
    public static List<DefaultProfileElementView> createElementList(@NonNull AlradexBaseActivity activity, @NonNull ProfileFieldInfo[] fieldInfos, @Nullable DefaultProfileElementView.OnSelectListener selectListener, boolean editMode) {
        // Unlike createBasicInfoElementList, the listener is passed through unchanged even in edit
        // mode, and an element is added whenever its field info exists, whatever its value.
        List<DefaultProfileElementView> list = new ArrayList<>();

        // A null result means the field is not in the array, and then no element is added.
        ProfileFieldInfo emailField = ProfileUtils.getFieldInfoForField(fieldInfos, "email");
        if (emailField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "email", emailField.getValue())
                    .listener(selectListener)
                    .first(true)
                    .editMode(emailField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo nameField = ProfileUtils.getFieldInfoForField(fieldInfos, "name");
        if (nameField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "name", nameField.getValue())
                    .listener(selectListener)
                    .editMode(nameField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo phoneField = ProfileUtils.getFieldInfoForField(fieldInfos, "phone");
        if (phoneField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "phone", phoneField.getValue())
                    .listener(selectListener)
                    .editMode(phoneField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo phone2Field = ProfileUtils.getFieldInfoForField(fieldInfos, "phone2");
        if (phone2Field != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "phone2", phone2Field.getValue())
                    .listener(selectListener)
                    .editMode(phone2Field.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo zipCodeField = ProfileUtils.getFieldInfoForField(fieldInfos, "zipcode");
        if (zipCodeField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "zipcode", zipCodeField.getValue())
                    .listener(selectListener)
                    .editMode(zipCodeField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo addressField = ProfileUtils.getFieldInfoForField(fieldInfos, "address");
        if (addressField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "address", addressField.getValue())
                    .listener(selectListener)
                    .editMode(addressField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo dateJoinedField = ProfileUtils.getFieldInfoForField(fieldInfos, "date_joined");
        if (dateJoinedField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "date_joined", dateJoinedField.getValue())
                    .listener(selectListener)
                    .editMode(dateJoinedField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo companyField = ProfileUtils.getFieldInfoForField(fieldInfos, "company");
        if (companyField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "company", companyField.getValue())
                    .listener(selectListener)
                    .editMode(companyField.isEditable() && editMode)
                    .build());
        }

        ProfileFieldInfo officeField = ProfileUtils.getFieldInfoForField(fieldInfos, "office");
        if (officeField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "office", officeField.getValue())
                    .listener(selectListener)
                    .editMode(officeField.isEditable() && editMode)
                    .build());
        }

        // Extra fields are keyed by alias and placed after office and before statement, in the
        // order the utility returns them.
        for (ProfileFieldInfo extra : ProfileUtils.getExtraFieldInfoList(fieldInfos)) {
            list.add(new BasicInfoProfileElementView.Builder(activity, extra.getAlias(), extra.getValue())
                    .listener(selectListener)
                    .editMode(extra.isEditable() && editMode)
                    .build());
        }

        // Statement comes last here too, matching the order of createBasicInfoElementList.
        ProfileFieldInfo statementField = ProfileUtils.getFieldInfoForField(fieldInfos, "statement");
        if (statementField != null) {
            list.add(new BasicInfoProfileElementView.Builder(activity, "statement", statementField.getValue())
                    .listener(selectListener)
                    .editMode(statementField.isEditable() && editMode)
                    .build());
        }
        return list;
    }

    /**
     * This does not dial. It posts a CALL message with the number under the "phone" extra, and the
     * CALL handler does the dialing.
     */
    private static void sendPhoneMessage(AlradexBaseActivity activity, CharSequence content) {
        Bundle extras = new Bundle();
        extras.putString("phone", content.toString());
        MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                .type(MessageType.CALL)
                .extras(extras)
                .build());
    }

    private static void locateAddress(final AlradexBaseActivity activity, CharSequence address) {
        // Stops before showing any progress bar when the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) return;
        // The spinner is shown before the lookup starts and is dismissed in its completion
        // callback.
        activity.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.getting_data, 0);
        new LookUpAddressTask(activity, address.toString(), new LookUpAddressTask.AddressLookUpCompleteListener() {
            @Override
            public void onLookUpComplete(@Nullable List<Address> addressList) {
                // The activity may finish while the lookup runs in the background; then nothing
                // more is done with it.
                if (activity.isFinishing()) return;
                activity.requestDismissProgressBar(false);
                // A null or empty result gives a failed-to-locate toast instead of a map.
                if (addressList == null || addressList.isEmpty()) {
                    ToastUtils.showToast(activity, R.string.failed_to_locate);
                    return;
                }
                // Only the first match is shown, even when the lookup returns several addresses.
                GeoCoderUtil.showLocationOnMap(activity, addressList.get(0));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows profile picture or uses placeholder when url is invalid
     * @param context the context to use
     * @param url the photo url
     * @param target the target view
     * @param useSmall whether to load small image
     * @param listener the request listener
     */
    public static void bindPhotoOnView(@NonNull Context context, @NonNull String url, @NonNull ImageView target, boolean useSmall, @Nullable RequestListener<Drawable> listener) {
        // Uses the default author image as the placeholder.
        bindPhotoOnView(context, url, target, R.drawable.ic_detail_author_default, useSmall, listener);
    }

    /**
     * Shows profile picture or uses placeholder when url is invalid
     * @param context the context
     * @param url the photo url
     * @param target the target view
     * @param useSmall whether to load small image
     * @param listener the request listener
     * @param placeholderResId the placeholder resource id
     */
    public static void bindPhotoOnView(@NonNull Context context, @NonNull String url, @NonNull ImageView target, int placeholderResId, boolean useSmall, @Nullable RequestListener<Drawable> listener) {
        // An empty or null URL skips Glide and shows the placeholder at once.
        if (TextUtils.isEmpty(url)) {
            target.setImageResource(placeholderResId);
            return;
        }
        // use the thumbnail when a small image is wanted and for GIF images
        if (useSmall || ImageUtils.isTypeOf(context, url, "gif")) {
            // The parameter is replaced, so Glide loads the thumbnail URL instead of the original.
            url = ImageUtils.getThumbnailUrl(context, url);
        }
        // The same placeholder shows while the image loads.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderResId);
        // The listener may be null; it is passed to Glide unchanged.
        ImageUtils.getGlideRequestManager(context)
                .load(Uri.parse(url))
                .apply(options)
                .listener(listener)
                .into(target);
    }

    /**
     * The three-way choice works on the count: 5 gives the plural format with 5, 1 gives the
     * singular format, and 0 or any negative value gives the empty-following string. The five
     * methods below follow the same rule.
     */
    public static String getFollowingMessage(Context context, Profile profile) {
        int count = profile.getFollowingCount();
        return count > 1 ? context.getString(R.string.following_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.following_count_singular_format, count) : context.getString(R.string.empty_following);
    }

    public static String getFollowerMessage(Context context, Profile profile) {
        int count = profile.getFollowerCount();
        return count > 1 ? context.getString(R.string.follower_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.follower_count_singular_format, count) : context.getString(R.string.empty_followers);
    }

    /**
     * Reads the same post count that gates the article element; there -1 hides the element, here
     * it gives the empty-articles text.
     */
    public static String getArticleMessage(Context context, Profile profile) {
        int count = profile.getPostCount();
        return count > 1 ? context.getString(R.string.article_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.article_count_singular_format, count) : context.getString(R.string.empty_articles);
    }

    public static String getLikeMessage(Context context, Profile profile) {
        int count = profile.getLikeCount();
        return count > 1 ? context.getString(R.string.like_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.like_count_singular_format, count) : context.getString(R.string.empty_likes);
    }

    public static String getBookmarkMessage(Context context, Profile profile) {
        int count = profile.getBookmarkCount();
        return count > 1 ? context.getString(R.string.bookmark_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.bookmark_count_singular_format, count) : context.getString(R.string.empty_bookmarks);
    }

    public static String getCommentMessage(Context context, Profile profile) {
        int count = profile.getCommentCount();
        return count > 1 ? context.getString(R.string.comment_count_plurals_format, count) :
                count > 0 ? context.getString(R.string.comment_count_singular_format, count) : context.getString(R.string.empty_comments);
    }

    /**
     * Adapts request results to a ProfileFieldsCallback; it holds the context to build error text
     * and the callback to notify.
     */
    private static class ProfileFieldsResponseListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private ProfileFieldsCallback callback;

        ProfileFieldsResponseListener(Context context, final ProfileFieldsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, Object result) {
            // The cast assumes the body is a JSONObject; any other type throws ClassCastException.
            handleFieldsResponse(method, url, (JSONObject) result);
        }

        public void handleFieldsResponse(int method, String url, JSONObject result) {
            if (callback != null) {
                // Parsing happens only when there is a callback to receive the result.
                List<ProfileFieldInfo> infos = ProfileUtils.getProfileFieldsInfo(result);
                // The callback always receives 200 on this path, whatever the request method. The
                // reason is always null.
                callback.onResult(200, null, infos);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                // Only a VolleyError is parsed for a server error body; the server's own code and
                // message are passed to the callback with null infos.
                if (error != null && error instanceof VolleyError) {
                    Response errorResponse = ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error serverError = errorResponse.getError();
                        if (serverError != null) {
                            callback.onResult(serverError.getCode(), serverError.getMessage(), null);
                            return;
                        }
                    }
                }
                // Reached when the error is not a VolleyError, no response can be parsed, or the
                // response has no error object; the callback then gets 500 and the unknown-error
                // text.
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Same success and error handling as the fields listener, except the payload is a Profile.
     */
    private static class ProfileResponseListener implements NetworkRequest.NetworkRequestListener {
        private Context context;
        private ProfileCallback callback;

        ProfileResponseListener(Context context, final ProfileCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(int method, String url, Object result) {
            handleProfileResponse(method, url, (JSONObject) result);
        }

        public void handleProfileResponse(int method, String url, JSONObject result) {
            if (callback != null) {
                // Always reports 200 with a null reason, whatever the parse yields.
                Profile profile = ProfileUtils.getProfile(result);
                callback.onResult(200, null, profile);
            }
        }

        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            if (callback != null) {
                if (error != null && error instanceof VolleyError) {
                    // Server errors keep their own code and message; every other failure falls
                    // through to 500 below.
                    Response errorResponse = ResponseHandler.getErrorResponse(context, (VolleyError) error);
                    if (errorResponse != null) {
                        com.alradex.android.block.data.Error serverError = errorResponse.getError();
                        if (serverError != null) {
                            callback.onResult(serverError.getCode(), serverError.getMessage(), null);
                            return;
                        }
                    }
                }
                callback.onResult(500, context.getString(R.string.unknown_error), null);
            }
        }
    }

    /**
     * Default tap handler, chosen by the element's field type; it keeps the activity for
     * navigation and the profile for the comment list.
     */
    private static class ProfileElementSelectListener implements DefaultProfileElementView.OnSelectListener {
        private final AlradexBaseActivity activity;
        private final Profile profile;

        private ProfileElementSelectListener(AlradexBaseActivity activity, Profile profile) {
            this.activity = activity;
            this.profile = profile;
        }

        @Override
        public void onSelect(DefaultProfileElementView element) {
            switch (element.getFieldType()) {
                case ProfileConstants.ProfileFieldType.ARTICLE:
                    // Starts the user articles screen with a bare intent; neither the profile nor
                    // the user id goes with it.
                    Intent intent = new Intent(activity, AlradexUserArticlesActivity.class);
                    activity.startActivity(intent);
                    break;
                case ProfileConstants.ProfileFieldType.COMMENT:
                    // The arguments go in this order: the user-comments mode, then the profile's
                    // user name.
                    MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                            .type(MessageType.SHOW_COMMENTS)
                            .addArgument(AlradexCommentActivity.MODE_USER_COMMENTS)
                            .addArgument(profile.getUserName()) // user name
                            .build());
                    break;
                case ProfileConstants.ProfileFieldType.EMAIL:
                    // Emails the single address shown in the element.
                    Utils.sendEmailTo(activity, new String[]{element.getValue()});
                    break;
                case ProfileConstants.ProfileFieldType.ADDRESS:
                // Address and office both look up the shown text and put the first match on a map.
                case ProfileConstants.ProfileFieldType.OFFICE:
                    locateAddress(activity, element.getValue());
                    break;
                case ProfileConstants.ProfileFieldType.PHONE:
                case ProfileConstants.ProfileFieldType.PHONE2:
                    // Both phone fields post a call message with the element's text.
                    sendPhoneMessage(activity, element.getValue());
                    break;
                case ProfileConstants.ProfileFieldType.CART:
                    MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                            .type(MessageType.OPEN_CART)
                            .build());
                    break;
                case ProfileConstants.ProfileFieldType.ORDERS:
                    MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                            .type(MessageType.OPEN_ORDERS)
                            .build());
                    break;
                // Any other field type, such as LIKE, BOOKMARK or UNDEFINED, does nothing when
                // tapped.
                default:
                    break;
            }
        }
    }

    /**
     * result is 200 on success, with infos filled and reason null; otherwise it is an error code
     * with a reason and null infos.
     */
    public interface ProfileFieldsCallback {
        void onResult(int result, String reason, List<ProfileFieldInfo> infos);
    }

    /**
     * Same contract as the fields callback: 200 with a profile, or an error code and reason with a
     * null profile.
     */
    public interface ProfileCallback {
        void onResult(int result, String reason, Profile profile);
    }
}
