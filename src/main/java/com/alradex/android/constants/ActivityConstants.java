/*
 * Groups the keys and codes that screens share when they pass data to each other: broadcast action
 * names, Intent extra keys, request codes for started activities, and small integer codes for
 * modes and progress indicator styles. Fields declared in an interface are implicitly public,
 * static and final, so callers read them as ActivityConstants.Intent.EXTRA_NAME_URI and the like.
 * The sender and the receiver must use the same constant for an action or key. If they differ, the
 * receiving side's filter or extra lookup finds nothing.
 */
package com.alradex.android.constants;

public interface ActivityConstants {
    /**
     * Every action string carries the same package-style prefix, which keeps it distinct from
     * other apps' broadcast actions. An IntentFilter has to list the exact string to receive it.
     */
    interface Intent {                                                                  // for intent
        String ACTION_MESSAGE_DEAL_LOADED = "com.alradex.android.intent.action.message.DEAL_LOADED";
        String ACTION_MESSAGE_ADD_TO_CART_COMPLETED = "com.alradex.android.intent.action.message.ADD_TO_CART_COMPLETED";
        String ACTION_MESSAGE_SIGN_IN = "com.alradex.android.intent.action.message.SIGN_IN";
        String ACTION_MESSAGE_SIGN_OUT = "com.alradex.android.intent.action.message.SIGN_OUT";
        String ACTION_MESSAGE_SIGN_UP = "com.alradex.android.intent.action.message.SIGN_UP";
        String ACTION_MESSAGE_COMMENT_LOADED = "com.alradex.android.intent.action.message.COMMENT_LOADED";
        String ACTION_MESSAGE_RATING_LOADED = "com.alradex.android.intent.action.message.RATING_LOADED";
        String ACTION_MESSAGE_IMAGE_RESIZED = "com.alradex.android.intent.action.message.IMAGE_RESIZED";

        /**
         * Keys with a double-underscore prefix sit beside plain keys such as "uri", "profile" and
         * "rating" in the same Intent's extras. Each string must therefore stay unique within this
         * interface, or one put call silently overwrites another's value.
         */
        String EXTRA_NAME_MESSAGE = "__message";
        String EXTRA_NAME_MESSAGE_ID = "__messageId";
        String EXTRA_NAME_PIPELINE_ID = "__pipelineId";
        String EXTRA_NAME_CALLER_UID = "__callerUid";
        String EXTRA_NAME_CALLER_REQUEST_TYPE = "__callerRequestType";
        String EXTRA_NAME_DATA_BLOCK_ID = "__dataBlockId";
        String EXTRA_NAME_DATA_ID = "__dataId";
        String EXTRA_NAME_UI_BLOCK_ID = "__uiBlockId";
        String EXTRA_NAME_TRANSITION_KEY = "__transitionKey";
        String EXTRA_NAME_URI = "uri";
        String EXTRA_NAME_DATA_TYPE = "__dataType";
        String EXTRA_NAME_URIS = "uris";
        String EXTRA_NAME_NEXT_MESSAGE = "__nextMessage";
        String EXTRA_NAME_PENDING_MESSAGE = "__pendingMessage";
        String EXTRA_NAME_EXTERNAL = "__external";
        String EXTRA_NAME_PROFILE = "profile";
        String EXTRA_NAME_RESULT = "__result";
        String EXTRA_NAME_TITLE = "__title";
        String EXTRA_NAME_TITLE_RES_ID = "__title_res_id";
        String EXTRA_NAME_DEAL_IDS = "dealIds";
        String EXTRA_NAME_ITEM = "__item";
        String EXTRA_NAME_KEYS = "keys";
        String EXTRA_NAME_OPTIONS = "options";
        String EXTRA_NAME_GROUPS = "groups";
        String EXTRA_NAME_METHOD = "__method";
        String EXTRA_NAME_API = "__api";
        String EXTRA_NAME_FIELDS = "__fields";
        String EXTRA_NAME_DATA = "__data";
        String EXTRA_NAME_ID = "__id";
        String EXTRA_NAME_REQUEST_TYPE = "requestType";
        String EXTRA_NAME_QUERY = "__query";
        String EXTRA_NAME_DATA_ITEM_FIELD_INFO_LIST = "__dataItemFieldInfoList";
        String EXTRA_NAME_PAID = "paid";
        String EXTRA_NAME_RATING = "rating";

        String EXTRA_NAME_USER_ID = "user_id";
        String EXTRA_NAME_USERNAME = "username";
        String EXTRA_NAME_USER = "user";
        String EXTRA_NAME_EMAIL = "email";
        String EXTRA_NAME_PHONE = "phone";
        String EXTRA_NAME_PERMISSION = "permission";
        String EXTRA_NAME_REQUEST_UNSET = "requestUnset";
        String EXTRA_NAME_LATITUDE = "latitude";
        String EXTRA_NAME_LONGITUDE = "longitude";
        String EXTRA_NAME_LOCATION = "location";
        String EXTRA_NAME_PUSH_REGISTER = "pushRegister";
        String EXTRA_NAME_MODE = "mode";
        String EXTRA_NAME_MAP_TYPE = "mapType";
        String EXTRA_NAME_IMAGE_DATA = "__imageData";
        String EXTRA_NAME_IMAGE_INDEX = "__imageIndex";
        String EXTRA_NAME_POSITION = "__position";
        String EXTRA_NAME_DELETE_IMAGE_ON_FINISH = "__deleteImageOnFinish";
        String EXTRA_NAME_COMMENT = "comment";
        String EXTRA_NAME_EXTRA1 = "extra1";
        String EXTRA_NAME_EXTRA2 = "extra2";
        String EXTRA_NAME_EXTRA3 = "extra3";
    }

    /**
     * A request code passed when starting an activity comes back unchanged in onActivityResult,
     * where the caller compares it to tell results apart. No two values here are equal, so one
     * activity can receive any mix of them without ambiguity.
     */
    interface RequestCode {
        // general requests
        int REQUEST_EDIT_DATA_ITEM = 0xf1;
        int REQUEST_SHOW_DATA = 0xf0;

        int REQUEST_SHOW_COMMENT = 0xf2;
        int REQUEST_VIDEO = 0xf3;
        int REQUEST_SHOW_RATING = 0xf4;

        int REQUEST_INSTALL_APK = 0xb0;

        int REQUEST_LOCATION = 0xe0;

        int REQUEST_ORDER_DEALS = 0x80;
        int REQUEST_ORDER_HISTORY = 0x81;

        // for check google play service
        int REQUEST_CHECK_GOOGLE_API_AVAILABILITY = 0xa0;
        int REQUEST_LOCATION_RESOLUTION_REQUIRED = 0xa1;

        /**
         * These four codes, 3 to 6, lie well below the hexadecimal group above (0x80 is 128), so
         * the two groups cannot collide.
         */
        int REQUEST_MESSAGE_CAMERA = 3;
        int REQUEST_MESSAGE_SCAN_BARCODE = 4;
        int REQUEST_MESSAGE_INSERT_RECORD = 5;
        int REQUEST_MESSAGE_PICK_IMAGE = 6;
    }

    interface CallerRequest {
        int REQUEST_FILTERED_DATABLOCK = 1;
    }

    /**
     * The mode codes start at 1, so a zero read back as an int extra's default matches none of
     * them.
     */
    interface DataItemMode {
        int VIEW = 1;
        int WRITE = 2;
        int EDIT = 3;
    }

    interface SigningMode {
        int SIGN_IN = 1;
        int SIGN_UP = 2;
    }

    interface FollowMode {
        int FOLLOWING = 1;
        int FOLLOWER = 2;
    }

    /**
     * The progress indicator styles are numbered 0 to 3 with no gaps. Code that switches on them
     * needs one case for each value.
     */
    interface ProgressBar {
        int PROGRESS_BAR_DIALOG = 0;
        int PROGRESS_BAR_TOAST = 1;
        int PROGRESS_BAR_SPINNER = 2;
        int PROGRESS_BAR_SPINNER_ON_TOOLBAR = 3;
    }
}
