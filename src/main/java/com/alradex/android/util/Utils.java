/*
 * Static helpers for the app: theme-attribute and resource lookups, HTML and text formatting,
 * keyboard, clipboard, share and email intents, and writing media files to storage. Many methods
 * read app-wide settings (base URL, verification codes, icon URL, theme, feature flags, token,
 * payment status) by getting the Application from a Context and casting it to
 * AlradexBaseApplication. Their fallbacks differ: getBaseUrl and getVerificationCode throw when
 * the Application is of another type, the flag getters fall back to true, and the other getters
 * fall back to null. The class keeps no state of its own beyond the media-type constants. For
 * storage, getName or the app_name resource picks the folder name used by getOutputMediaFile and
 * the storeXToFile methods, and drawableToBitmap feeds the Drawable overload of the PNG writer.
 */
package com.alradex.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alradex.android.AlradexLog;
import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBaseApplication;
import com.alradex.android.constants.AlradexApiConstants;
import com.alradex.android.service.payment.PaymentStatus;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableEncoder;
import com.bumptech.glide.load.resource.gif.GifDrawableResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {

    // Media types
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * These values choose the file prefix and extension in getOutputMediaFile; any other int makes
     * that method return null.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;

    /**
     * ActivityCompat.finishAffinity closes this activity and every activity below it in the same
     * task that shares its affinity, so the app's visible stack ends. The optional toast is queued
     * before that happens.
     */
    public static void finishApp(@NonNull final Activity activity, final boolean showMessage) {
        if (showMessage) {
            ToastUtils.showToast(activity, R.string.contact_to_admin);
        }
        ActivityCompat.finishAffinity(activity);
    }

    /**
     * Stores the current wall-clock time in epoch milliseconds as the last-use date in
     * Preferences.
     */
    public static void touchLastUseDate(@NonNull final Context context) {
        Preferences.setLastUseDate(context, System.currentTimeMillis());
    }

    public static void showProgress(@Nullable Context context, final int progressBarType
                                    , final int titleResId
                                    , final int messageResId
    ) {
        // Only a AlradexBaseActivity can host the progress bar. Any other context, or null, is
        // ignored without error.
        if (context != null && context instanceof AlradexBaseActivity) {
            ((AlradexBaseActivity) context).requestShowProgressBar(progressBarType, titleResId, messageResId);
        }
    }

    public static void dismissProgress(@Nullable Context context, final boolean immediately
    ) {
        // Same rule as showProgress: any context that is not a AlradexBaseActivity does nothing.
        if (context != null && context instanceof AlradexBaseActivity) {
            ((AlradexBaseActivity) context).requestDismissProgressBar(immediately);
        }
    }

    /**
     * The styled-attributes call gets a style id of 0 from the fresh TypedValue's data field, so
     * the attribute resolves through the context's theme. The one-element attribute array means
     * the result sits at index 0.
     */
    public static Drawable getAttrDrawable(@NonNull final Context context, final int attr) {
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{ attr };
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        Drawable drawable = array.getDrawable(0);
        // The TypedArray must be recycled after its value has been read so that it goes back to
        // the framework's pool.
        array.recycle();
        return drawable;
    }

    public static int getAttrColor(@NonNull final Context context, final int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * Returns defaultColor when the theme does not define the attribute; the two-argument overload
     * passes 0.
     */
    public static int getAttrColor(@NonNull final Context context, final int attr, @ColorInt final int defaultColor) {
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{ attr };
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }

    public static int getAttrPixels(@NonNull final Context context, final int attr) {
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{ attr};
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        // Falls back to -1 when the attribute is missing, so callers can tell "not set" apart from
        // a real size of 0.
        int size = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return size;
    }

    public static int getPixels(@NonNull final Context context, @DimenRes final int dimen) {
        return context.getResources().getDimensionPixelSize(dimen);
    }

    /**
     * Renders text with escape sequences as HTML, keeping its line breaks.
     */
    public static Spanned htmlText(final String text, final int flags) {
        // Java escapes are turned into real characters first, so a literal backslash-n also
        // becomes a newline and then a <br>. For example, the input a\nb becomes "a<br>b".
        String unescaped = StringEscapeUtils.unescapeJava(text);
        // The flags overload of Html.fromHtml exists only from API 24, so SDK_INT > 23 picks it.
        // On older versions the flags argument is ignored.
        return Build.VERSION.SDK_INT > 23
            ? Html.fromHtml(unescaped.replaceAll("\n", "<br>"), flags)
            : Html.fromHtml(unescaped.replaceAll("\n", "<br>"));
    }

    public static Class<?> getMainActivity(@NonNull final Activity activity) {
        // Null when the application is not a AlradexBaseApplication.
        return activity.getApplication() instanceof AlradexBaseApplication
            ? ((AlradexBaseApplication) activity.getApplication()).getMainActivity()
            : null;
    }

    /**
     * Reads only the first item of the primary clip. Its text is returned when it is non-empty; in
     * every other case, including an empty clipboard, the result is null.
     */
    public static CharSequence getFromClipboard(final Context context
    ) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager.hasPrimaryClip()) {
            ClipData data = manager.getPrimaryClip();
            ClipData.Item item = data.getItemAt(0);
            CharSequence clipText = item.getText();
            if (!TextUtils.isEmpty(clipText)) {
                return clipText;
            } else if (item.getUri() != null) {
            }
        }
        return null;
    }

    public static void loadJavascript(@NonNull final WebView webView
        , @NonNull final String script
        , @Nullable ValueCallback<String> resultCallback
    ) {
        // evaluateJavascript arrived in API 19 and is the only path that delivers a result to
        // resultCallback.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, resultCallback);
        } else {
            // Before API 19 the script runs through a javascript: URL, so resultCallback is never
            // called.
            webView.loadUrl("javascript:" + script);
        }
    }


    /**
     * An empty list gives true. A null element gives false, because Class.isInstance(null) is
     * false.
     */
    public static boolean isListOf(final List<?> list, final Class<?> instanceCls
    ) {
        boolean result = true;
        for (Object o : list) {
            if (!instanceCls.isInstance(o)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static void printCodePoint(@NonNull final String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each step takes one UTF-16 char. At a surrogate pair the high half prints the full
            // code point and the low half prints its own value. For example, "Ab" logs "A=41,
            // b=62".
            sb.append(text.substring(i, i + 1))
                .append("=")
                .append(Integer.toHexString(text.codePointAt(i)));
            if (i < text.length() - 1) {
                sb.append(", ");
            }
        }
        AlradexLog.d("source text: %s, codes: %s", text, sb.toString());
    }

    public static int getPid() {
        return android.os.Process.myPid();
    }

    public static Drawable applyColorFilter(@NonNull final Context context, @DrawableRes final int resId, final int filterColor
    ) {
        return applyColorFilter(ContextCompat.getDrawable(context, resId), filterColor);
    }

    public static Drawable applyColorFilter(@NonNull final Drawable drawable, final int filterColor
    ) {
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable wrapDrawable = drawable.mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its pixels with filterColor, which
        // turns an icon into a flat silhouette in that color.
        wrapDrawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        return wrapDrawable;
    }

    /**
     * @param color to be modified
     * @param factor fraction to form darker color.
     * @return darker color
     */
    @ColorInt
    public static int darker(@ColorInt int color, float factor) {
        // Alpha is kept unchanged and each RGB channel is multiplied by factor, then truncated.
        // For example, with factor 0.8 a channel of 200 becomes 160 and 255 becomes 204.
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
            Math.max( (int)(r * factor), 0 ),
            Math.max( (int)(g * factor), 0 ),
            Math.max( (int)(b * factor), 0 ) );
    }

    public static String getBaseScheme(@NonNull final Context context)
    {
        return String.format("biplugapp://%s", StringUtils.lowerCase(context.getString(getProjectName(context))));
    }

    /**
     * The checks run in order: the context itself as an Application, the Application of a
     * AlradexBaseActivity, and then getApplicationContext(). It returns null only when none of
     * these is an Application.
     */
    private static Application resolveApplication(@NonNull final Context context) {
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) context).getApplication();
        } else if (context.getApplicationContext() instanceof Application) {
            application = (Application) context.getApplicationContext();
        }
        return application;
    }

    /**
     * Callers get null only when resolveApplication finds nothing. Otherwise the value comes from
     * AlradexBaseApplication.getBaseUrl.
     */
    public static String getBaseUrl(@NonNull final Context context) {
        String baseUrl = null;
        Application application = resolveApplication(context);
        if (application != null) {
            // Returns null only when no Application could be resolved. An Application that is not
            // a AlradexBaseApplication throws instead.
            if (application instanceof AlradexBaseApplication) {
                baseUrl = ((AlradexBaseApplication) application).getBaseUrl();
            } else {
                throw new RuntimeException("app cannot be executed without base url for API server.");
            }
        }
        return baseUrl;
    }

    /**
     * A platform value that matches none of the three cases leaves the code null, as does a
     * context without an Application.
     */
    public static String getVerificationCode(@NonNull final Context context, final int platform
    ) {
        String code = null;
        Application application = resolveApplication(context);
        if (application != null) {
            if (application instanceof AlradexBaseApplication) {
                // platform: 1 = web, 2 = android, 3 = ios
                switch (platform) {
                    case AlradexApiConstants.Release.Platform.ANDROID:
                        code = ((AlradexBaseApplication) application)
                            .getVerificationCodeForAndroid();
                        break;

                    case AlradexApiConstants.Release.Platform.WEB:
                        code = ((AlradexBaseApplication) application)
                            .getVerificationCodeForWeb();
                        break;

                    case AlradexApiConstants.Release.Platform.IOS:
                        code = ((AlradexBaseApplication) application)
                            .getVerificationCodeForIos();
                        break;
                }
            } else {
                throw new RuntimeException("app cannot be executed without base url for API server.");
            }
        }
        return code;
    }

    /**
     * The same lookup pattern is repeated in isLightTheme, isGoogleMapsAvailable,
     * isCommerceAvailable and isPushAvailable; each differs only in its default and the getter it
     * calls.
     */
    public static String getIconImageUrl(@NonNull final Context context)
    {
        String iconImageUrl = null;
        Application application = null;
        // Only an Application or a AlradexBaseActivity is resolved here, unlike resolveApplication.
        // Any other context, such as a plain Activity or Service, yields null.
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) context).getApplication();
        }

        if (application != null && application instanceof AlradexBaseApplication) {
            iconImageUrl = ((AlradexBaseApplication) application).getIconImageUrl();
        }
        return iconImageUrl;
    }

    /**
     * get default ui theme type light or dark.
     * @param context for cast to Application.
     * @return light is true, dark is false
     */
    public static boolean isLightTheme(@NonNull final Context context)
    {
        // Light theme is the default whenever the application cannot be resolved as a
        // AlradexBaseApplication.
        boolean lightTheme = true;
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) context).getApplication();
        }

        if (application != null && application instanceof AlradexBaseApplication) {
            lightTheme = ((AlradexBaseApplication) application).isLightTheme();
        }
        return lightTheme;
    }

    public static boolean isGoogleMapsAvailable(@NonNull final Context context) {
        // Treated as available unless a resolved AlradexBaseApplication says otherwise. The same
        // default applies to commerce and push below.
        boolean isAvailable = true;
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) context).getApplication();
        }

        if (application != null && application instanceof AlradexBaseApplication) {
            isAvailable = ((AlradexBaseApplication) application).isGoogleMapsAvailable();
        }
        return isAvailable;
    }

    public static boolean isCommerceAvailable(@NonNull final Context ctx)
    {
        boolean isAvailable = true;
        Application application = null;
        if (ctx instanceof Application) {
            application = (Application) ctx;
        } else if (ctx instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) ctx).getApplication();
        }

        if (application != null && application instanceof AlradexBaseApplication) {
            isAvailable = ((AlradexBaseApplication) application).isCommerceAvailable();
        }
        return isAvailable;
    }

    public static boolean isPushAvailable(@NonNull final Context context)
    {
        boolean isAvailable = true;
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof AlradexBaseActivity) {
            application = ((AlradexBaseActivity) context).getApplication();
        }

        if (application != null && application instanceof AlradexBaseApplication) {
            isAvailable = ((AlradexBaseApplication) application).isPushAvailable();
        }
        return isAvailable;
    }

    @Nullable
    public static String getToken(@NonNull final Context context)
    {
        String token = null;
        // Goes through getApplicationContext() directly, so it works from any context type. It is
        // null when the application is not a AlradexBaseApplication.
        if (context.getApplicationContext() instanceof AlradexBaseApplication) {
            token = ((AlradexBaseApplication) context.getApplicationContext()).getToken();
        }
        return token;
    }

    @Nullable
    public static PaymentStatus getPaymentStatus(@NonNull final Context context)
    {
        PaymentStatus paymentStatus = null;
        // Same lookup as getToken: any context type works, and the result is null unless the
        // application context is a AlradexBaseApplication.
        if (context.getApplicationContext() instanceof AlradexBaseApplication) {
            paymentStatus = ((AlradexBaseApplication) context.getApplicationContext()).getPaymentStatus();
        }
        return paymentStatus;
    }

    /**
     * @return true if the current thread is the main thread for UI
     */
    public static boolean isOnMainThread() {
        // Looper.myLooper() is null on a thread that never prepared a Looper, and such a thread is
        // never the main one.
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Logs nothing when the intent has no extras.
     */
    public static void dumpIntent(@NonNull final Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            // The log has the form "Dumping Intent start", a newline, "<a=1, b=x>", a newline, and
            // "Dumping Intent end". A separator goes between keys only, not after the last one.
            StringBuilder builder = new StringBuilder("Dumping Intent start\n<");
            while(it.hasNext()){
                String key = it.next();
                builder.append(key)
                    .append("=")
                    .append(bundle.get(key));
                if(it.hasNext()){
                    builder.append(", ");
                }
            }
            builder.append(">\nDumping Intent end");
            AlradexLog.d(builder.toString());
        }
    }

    /**
     * Returns the resource id, not the text, of the app's string named project_name, found by name
     * at runtime. The id is 0 when no such string exists.
     */
    public static int getProjectName(@NonNull final Context context)
    {
        return getResourceId(context, "project_name", "string");
    }

    /**
     * Returns the id of the app's app_name string, or 0 when there is none.
     */
    public static int getAppName(@NonNull final Context context)
    {
        return getResourceId(context, "app_name", "string");
    }

    public static void hideKeyboard(@NonNull final Context context
        , @NonNull final IBinder token
    ) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard whichever way it was shown.
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * flag is passed unchanged to InputMethodManager.showSoftInput, for example 0 or
     * InputMethodManager.SHOW_IMPLICIT.
     */
    public static void showKeyboard(@NonNull final Context context, @NonNull final View view, final int flag
    ) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, flag);
        }
    }

    /**
     * Creating file uri to store image/video
     * @param context for application info
     * @param type   for media type
     */
    public static Uri getOutputMediaFileUri(@NonNull final Context context, final int type
    ) {
        Uri uri = null;
        // The Uri is null whenever getOutputMediaFile returns null. No file is created on disk
        // here; only the path is built.
        File outputFile = getOutputMediaFile(context, type);
        if (outputFile != null) {
            uri = Uri.fromFile(outputFile);
        }
        return uri;
    }

    /**
     * Create a File for saving an image, video or audio
     * @param context for application info
     * @param type      for media type
     * @return media file in the public pictures folder, or null.
     */
    public static File getOutputMediaFile(@NonNull final Context context, final int type
    ) {
        File outputFile = null;
        // Nothing is built unless external storage is mounted read-write; other states are logged
        // and the result is null.
        if (!TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            AlradexLog.d("external storage state: %s", Environment.getExternalStorageState());
        } else {

            // The folder name is the app_name string, or the package name when that resource is
            // missing or empty.
            int res = getResourceId(context, "app_name", "string");
            String appName = null;
            if (res > 0) {
                appName = context.getString(res);
            }
            if (TextUtils.isEmpty(appName)) {
                appName = context.getPackageName();
            }

            File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                appName
            );
            // The folder is created on demand. If it is missing and mkdirs fails, the result is
            // null.
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                AlradexLog.d("failed to create directory");
            } else {
                // File names are made unique by the timestamp from DateTimeUtils. For example,
                // type 2 with timestamp T gives "<Pictures>/<appName>/VID_T.mp4".
                String timeStamp = DateTimeUtils.getSimpleTimestamp();
                if (type == MEDIA_TYPE_IMAGE) {
                    outputFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_"+ timeStamp + ".jpg");
                } else if (type == MEDIA_TYPE_VIDEO) {
                    outputFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_"+ timeStamp + ".mp4");
                } else if (type == MEDIA_TYPE_AUDIO) {
                    outputFile = new File(mediaStorageDir.getPath() + File.separator +
                        "AUD_"+ timeStamp + ".3gp");
                }
            }
        }
        return outputFile;
    }

    /**
     * Get Android system resource id
     * @param context for accessing resources
     * @param resName resource name
     * @param defType definition type. Generally "string"
     * @return id found or 0
     */
    public static int getAndroidResourceId(@NonNull final Context context
        , @NonNull final String resName
        , @NonNull final String defType
    ) {
        // Looks the name up in the framework's "android" package instead of the app's own
        // resources. It returns 0 when the name is not found.
        return context.getResources().getIdentifier(resName, defType, "android");
    }

    /**
     * Get resource id from the application's resources
     * @param context for accessing resources
     * @param resName resource name
     * @param defType definition type. Generally "string"
     * @return id found or 0
     */
    public static int getResourceId(@NonNull final Context context
        , @NonNull final String resName
        , @NonNull final String defType
    ) {
        // The name must belong to this app's own package, since context.getPackageName() scopes
        // the lookup.
        return context.getResources().getIdentifier(resName, defType, context.getPackageName());
    }

    public static void share(@NonNull final Context context
        , @NonNull final Intent intent
    ) {
        share(context, intent, 0);
    }

    public static void share(@NonNull final Context context
        , @NonNull final Intent intent
        , final int id
    ) {
        // An id of 0 or below selects the default share_title string; any positive id must be a
        // valid string resource.
        String title = context.getString(id <= 0 ? R.string.share_title : id);
        // The caller's intent is copied, then its action and MIME type are overwritten, so any
        // type set by the caller is replaced with text/plain.
        Intent targetIntent = new Intent(intent)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain");
        // The chooser always asks the user to pick a target, even when a default app for
        // ACTION_SEND exists.
        context.startActivity(Intent.createChooser(targetIntent, title));

    }

    /**
     * Check for a valid email address.
     * @param target for checking
     * @return true if valid
     */
    public static boolean isValidEmail(CharSequence target
    ) {
        // Null and empty input give false before the framework email pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Ellipsize start left to end right
     * @param input is text
     * @param maxLength is max ellipsize length
     * @return ellipsized string
     */
    public static CharSequence ellipsize(final CharSequence input, final int maxLength) {
        return ellipsize(input, maxLength, true);
    }
    public static CharSequence ellipsize(CharSequence input
        , final int maxLength
        , final boolean isStart
    ) {
        // Input of length maxLength or less is returned as is. A shortened result is a String with
        // one more char than maxLength, so any spans are lost.
        if (!TextUtils.isEmpty(input) && input.length() > maxLength) {
            // When isStart is true, the first maxLength chars are kept and an ellipsis is added
            // after them. For example, "abcdefgh" with 3 gives "abc…".
            if (isStart) {
                input = String.format(
                    "%s\u2026",
                    input.subSequence(0, Math.max(0, maxLength))
                );
            } else {
                // When isStart is false, the last maxLength chars are kept behind a leading
                // ellipsis. For example, "abcdefgh" with 3 gives "…fgh". A negative maxLength is
                // clamped to 0, leaving just "…".
                input = String.format(
                    "\u2026%s",
                    input.subSequence(input.length() - Math.max(0, maxLength), input.length())
                );
            }
        }
        return input;
    }

    /**
     * Application name in String. Depends on application info.
     * @param context for application info
     * @return application project name if not set name is "alradex"
     */
    public static String getName(@NonNull final Context context
    ) {
        String name = "alradex";
        try {
            // labelRes is 0 when the label is not a string resource, and getString(0) then throws
            // NotFoundException, so "alradex" remains.
            name = context.getString(context.getApplicationInfo().labelRes);
        } catch (Resources.NotFoundException ignored) {}
        return name;
    }

    public static String getPackageName(@NonNull final Context context
    ) {
        // Reads the package name from ApplicationInfo rather than through
        // Context.getPackageName().
        return context.getApplicationInfo().packageName;
    }

    public static Bitmap drawableToBitmap (Drawable drawable
    ) {
        Bitmap bitmap;
        // A BitmapDrawable hands back its own backing bitmap, so changes to the result show up in
        // the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Any other drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic width and
        // height.
        bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas, or the drawable would paint at its previous
        // bounds or at none.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Store a GIF image to file storage
     * @param context for accessing persistent storage
     * @param gifDrawable data source
     * @param fileTitle generated file name. Should have no extension attached
     * @return file object of image.
     */
    public static File storeGifToFile(@NonNull final Context context
        , @NonNull final GifDrawable gifDrawable
        , @NonNull final String fileTitle
    ) {
        // The target folder is "<external storage root>/<getName result>/". If it does not exist
        // and cannot be created, the app's private files directory is used instead.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String appName = getName(context);
        String rootDirPath = String.format(Locale.US, "%s/%s/", root, appName);

        File pictureDir = new File(rootDirPath);
        if (!pictureDir.isDirectory() && !pictureDir.mkdirs()) {
            // store image in private storage
            pictureDir = context.getFilesDir();
        }

        File outputFile = new File(
            pictureDir,
            String.format(Locale.US,"%s.gif", fileTitle)
        );

        GifDrawableResource resource = new GifDrawableResource(gifDrawable);
        // Glide's encoder writes the GIF frames. A false result makes this method return null
        // instead of the file.
        boolean success = new GifDrawableEncoder().encode(resource, outputFile, null);
        return success ? outputFile : null;
    }

    /**
     * Store image drawable to persistent storage as PNG image.
     * @param context for accessing persistent storage
     * @param imageDrawable data source
     * @param fileTitle generated file name. Should have no extension attached
     * @return file object of image.
     */
    public static File storeImageToFile(@NonNull final Context context
        , @NonNull final Drawable imageDrawable
        , @NonNull final String fileTitle
    ) {
        // Drawables that are not BitmapDrawable are rasterized first through drawableToBitmap,
        // then saved as PNG by the Bitmap overload.
        return storeImageToFile(context, drawableToBitmap(imageDrawable), fileTitle);
    }

    /**
     * Store image bitmap to persistent storage as PNG image.
     * @param context for accessing persistent storage
     * @param imageBitmap data source
     * @param fileTitle generated file name. Should have no extension attached
     * @return file object of image.
     */
    public static File storeImageToFile(@NonNull final Context context
        , @NonNull final Bitmap imageBitmap
        , @NonNull final String fileTitle
    ) {
        // destination path
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String appName = getName(context);
        String rootDirPath = String.format(Locale.US, "%s/%s/", root, appName);

        File pictureDir = new File(rootDirPath);
        // The directory and fallback rules are the same as in storeGifToFile; only the extension
        // and encoder differ.
        if (!pictureDir.isDirectory() && !pictureDir.mkdirs()) {
            // store image in private storage
            pictureDir = context.getFilesDir();
        }

        File outputFile = new File(
            pictureDir,
            String.format(Locale.US,"%s.png", fileTitle)
        );
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            AlradexLog.e(e, "file not found.");
            // Any IOException while opening or writing the file gives null, so callers must check
            // the result before using it.
            return null;
        }

        return outputFile;
    }

    public static void sendEmailTo(@NonNull final Activity activity
        , final String[] contacts
    ) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, contacts);

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // When no app can handle a mailto: SENDTO intent, the resolveActivity check skips this
            // call, so nothing happens and no ActivityNotFoundException is thrown.
            ActivityCompat.startActivity(activity, intent, null);
        }
    }
}
