/*
 * Integer message type constants, grouped by their high byte: 0x01 system requests, 0x02 UI
 * feedback, 0x03 data requests, 0x04 visibility changes, 0x06, 0x07 scrolling, 0x09 interaction,
 * 0x0A search, 0x0B, 0x0F blockchain operations and 0xFF internal types. The low byte numbers the
 * types within a group, starting at 0x01. getSimpleNameByType maps each constant to a readable
 * name for debug output, and any value without a case falls to a fixed fallback string.
 */
package com.alradex.android.message;

import android.support.annotation.NonNull;

/**
 * 包含定义的所有常量消息类型。
 */
public final class MessageType {

    /**
     * Zero is kept out of every group, and getSimpleNameByType has no case for it, so it maps to
     * the fallback name.
     */
    public static final int INVALID = 0x00_00;

    //
    // ---------------System-level request---------------
    // 0x01_00
    // 0x01_01 - 0x01_FF
    // ---------------UI Feedback---------------
    // 0x02_00
    // 0x02_01 - 0x02_FF
    // ---------------Data request---------------
    // 0x03_00
    // 0x03_01 - 0x03_FF

    // Application life cycle.
    /**
     * 所有消息的起始消息。
     * 隐含含义：rootScene
     *
     * @see #CLOSE_SCENE
     */
    public static final int START_SCENE = 0x01_01;

    /**
     * 所有消息的结束消息。
     */
    public static final int CLOSE_SCENE = 0x01_02;

    /**
     * 参数：username & password。
     */
    public static final int SIGN_IN = 0x01_03;

    /**
     * Takes no arguments per its own documentation; its value follows SIGN_IN in the system group.
     */
    public static final int SIGN_OUT = 0x01_04;

    public static final int SIGN_UP = 0x01_05;

    /**
     * Shares the system group 0x01 with the sign-in types; its debug name is "ScanBarcodeMessage".
     */
    public static final int SCAN_BARCODE = 0x01_06;

    /**
     * First data-request type, 0x0301. It is declared before the UI feedback constants, so
     * declaration order does not follow value order.
     */
    public static final int REQUEST_LOAD_DATA = 0x03_01;

    /**
     * Second data-request type, 0x0302, following REQUEST_LOAD_DATA.
     */
    public static final int REQUEST_LOAD_MORE_DATA = 0x03_02;

    /**
     * @see #SHOW_SNACKBAR
     */
    public static final int SHOW_TOAST = 0x02_01;

    /**
     * 第一个参数：{@link String}对应的resId。
     * 第二个参数（可选）：{@link android.support.design.widget.Snackbar#LENGTH_SHORT} ~
     * {@link android.support.design.widget.Snackbar#LENGTH_INDEFINITE}。
     * 第三个参数（可选）：{@link View.OnClickListener}。
     *
     * @see #SHOW_TOAST
     */
    public static final int SHOW_SNACKBAR = 0x02_02;

    /**
     * @see #CHANGE_VISIBILITY_VISIBLE
     * @see #CHANGE_VISIBILITY_INVISIBLE
     * @see #CHANGE_VISIBILITY_GONE
     */
    public static final int CHANGE_VISIBILITY_TOGGLE = 0x04_01;

    /**
     * 要执行visibility更改的第一个参数，其他参数为UI Block的resource-id的String。
     * 必须要执行到目标UI Block上。
     *
     * @see #CHANGE_VISIBILITY_INVISIBLE
     * @see #CHANGE_VISIBILITY_GONE
     * @see #CHANGE_VISIBILITY_TOGGLE
     */
    public static final int CHANGE_VISIBILITY_VISIBLE = 0x04_02;

    /**
     * @see #CHANGE_VISIBILITY_VISIBLE
     * @see #CHANGE_VISIBILITY_GONE
     * @see #CHANGE_VISIBILITY_TOGGLE
     */
    public static final int CHANGE_VISIBILITY_INVISIBLE = 0x04_03;

    /**
     * @see #CHANGE_VISIBILITY_VISIBLE
     * @see #CHANGE_VISIBILITY_INVISIBLE
     * @see #CHANGE_VISIBILITY_TOGGLE
     */
    public static final int CHANGE_VISIBILITY_GONE = 0x04_04;

    /**
     * 目标UI Block。
     * 隐含含义：如果找不到目标UI Block，则尝试在其父UI Block中搜索。
     */
    public static final int SCROLL_TO_TOP = 0x07_01;

    /**
     * Same 0x07 scrolling group as SCROLL_TO_TOP, one step higher.
     */
    public static final int SCROLL_TO_BOTTOM = 0x07_02;

    /**
     * Horizontal counterpart of the vertical scroll types, 0x0703.
     */
    public static final int SCROLL_TO_LEFT = 0x07_03;

    /**
     * Last of the four scroll types, 0x0704.
     */
    public static final int SCROLL_TO_RIGHT = 0x07_04;

    // ---------------Interaction Messages---------------
    /**
     * 第一个参数：图片URL。
     */
    public static final int SHOW_IMAGE = 0x09_01;

    /**
     * 第一个参数：图片URL列表。
     */
    public static final int SHOW_IMAGE_LIST = 0x09_02;

    /**
     * 第一个参数：UiBlock的resource-id的字符串。
     * 第二个参数：Field的resource-id的字符串。
     * 在指定的UiBlock中更新指定的Field。
     */
    public static final int WRITE_DATA_ITEM = 0x09_04;

    /**
     * 需要进行查询的{@link DataBlock}的uid字符串。
     */
    public static final int SHOW_DATA_ITEM = 0x09_05;

    /**
     * Interaction group value 0x0906; no constant in this file uses 0x0903.
     */
    public static final int SHOW_AD = 0x09_06;

    /**
     * 0x0907, separate from SEARCH_DATA, which has its own group 0x0A.
     */
    public static final int SEARCH_DATA_WITH_DATA_FIELD_VALUE = 0x09_07;

    /**
     * 0x0908, the highest value in the interaction group.
     */
    public static final int SEARCH_DATA_WITH_VALUE = 0x09_08;
    /**
     * 第一个参数：{@link List &lt;Integer&gt;}，Data Field的name resource id。
     * &lt;p/&gt;
     * 第二个参数：{@link List &lt;String&gt;}，搜索关键字。
     * 第三个参数（可选）：{@link DataBlock}的uid。
     */
    public static final int SEARCH_DATA = 0x0A_01;
    /**
     * The 0x06 group runs from 0x0601 to 0x0605 with no gaps, and each value has its own case in
     * getSimpleNameByType.
     */
    public static final int OPEN_URL = 0x06_01;
    public static final int CALL = 0x06_02;
    public static final int CAMERA = 0x06_03;
    public static final int SEND_MESSAGE = 0x06_04;
    public static final int PICK_IMAGE = 0x06_05;

    /**
     * 打开Biplug设置页面。
     */
    public static final int OPEN_SETTINGS = 0x0B_01;

    /**
     * 创建或进入一个session。
     */
    public static final int START_CHAT = 0x0B_02;

    /**
     * Third type in the 0x0B group, after OPEN_SETTINGS and START_CHAT.
     */
    public static final int OPEN_CART = 0x0B_03;

    /**
     * 0x0B04, the last type in the 0x0B group.
     */
    public static final int OPEN_ORDERS = 0x0B_04;

    // -------------------------------------------------------
    // Blockchain Operations Start
    public static final int BLOCKCHAIN_SIGN_UP = 0x0F_01;

    /**
     * 创建一个Blockchain Account。
     */
    public static final int BLOCKCHAIN_CREATE_ACCOUNT = 0x0F_02;

    /**
     * Blockchain group 0x0F, numbered in declaration order from 0x0F01.
     */
    public static final int BLOCKCHAIN_SIGN_IN = 0x0F_03;

    /**
     * 0x0F04, followed only by BLOCKCHAIN_ACCOUNT_STATEMENT in this group.
     */
    public static final int BLOCKCHAIN_SEND_COIN = 0x0F_04;

    /**
     * 打开UI Block所绑定的Data Item所对应的币的账户信息。
     */
    public static final int BLOCKCHAIN_ACCOUNT_STATEMENT = 0x0F_05;
    // Blockchain Operations End
    // -------------------------------------------------------

    // ---------------[Internal] Application life cycle.---------------
    /**
     * 第一个参数：目标对象的uid。
     */
    public static final int SHOW_PROFILE = 0xFF_01;

    /**
     * Internal group 0xFF. 0xFF02 is 65282, which fits easily in an int, so the values stay
     * positive.
     */
    public static final int FORCE_SIGN_OUT = 0xFF_02;
    /**
     * 0xFF03; its debug name carries the "[Internal]" prefix like the rest of this group.
     */
    public static final int MOVE_TO_LOCATION = 0xFF_03;
    /**
     * 0xFF04, internal group.
     */
    public static final int SHOW_FOLLOWERS = 0xFF_04;

    /**
     * 0xFF05, internal group.
     */
    public static final int SHOW_COMMENTS = 0xFF_05;
    /**
     * 0xFF06, the highest value defined in this file.
     */
    public static final int SHOW_RATINGS = 0xFF_06;


    /**
     * Debug usage.
     */
    @NonNull
    public static String getSimpleNameByType(int messageType) {
        // Every branch, including default, assigns a literal, so the result is never null, as
        // @NonNull promises.
        String name;

        // Case labels must be distinct constants, so two types given the same value would not
        // compile here; that makes this switch a check against value clashes among the listed
        // types.
        switch (messageType) {
            case START_SCENE:
                name = "StartSceneMessage";
                break;
            case CLOSE_SCENE:
                name = "CloseSceneMessage";
                break;
            case SIGN_IN:
                name = "SignInMessage";
                break;
            case SIGN_OUT:
                name = "SignOutMessage";
                break;
            case SIGN_UP:
                name = "SignUpMessage";
                break;
            case SCAN_BARCODE:
                name = "ScanBarcodeMessage";
                break;
            case REQUEST_LOAD_DATA:
                name = "RequestLoadDataMessage";
                break;
            case REQUEST_LOAD_MORE_DATA:
                name = "RequestLoadMoreDataMessage";
                break;
            case SHOW_TOAST:
                name = "ShowToastMessage";
                break;
            case SHOW_SNACKBAR:
                name = "ShowSnackBarMessage";
                break;
            case CHANGE_VISIBILITY_TOGGLE:
                name = "ChangeVisibilityToggleMessage";
                break;
            case CHANGE_VISIBILITY_VISIBLE:
                name = "ChangeVisibilityVisibleMessage";
                break;
            case CHANGE_VISIBILITY_INVISIBLE:
                name = "ChangeVisibilityInvisibleMessage";
                break;
            case CHANGE_VISIBILITY_GONE:
                name = "ChangeVisibilityGoneMessage";
                break;
            case SCROLL_TO_TOP:
                name = "ScrollToTopMessage";
                break;
            case SCROLL_TO_BOTTOM:
                name = "ScrollToBottomMessage";
                break;
            case SCROLL_TO_LEFT:
                name = "ScrollToLeftMessage";
                break;
            case SCROLL_TO_RIGHT:
                name = "ScrollToRightMessage";
                break;
            case SHOW_IMAGE:
                name = "ShowImageMessage";
                break;
            case SHOW_IMAGE_LIST:
                name = "ShowImageListMessage";
                break;
            case WRITE_DATA_ITEM:
                // The debug name differs from the constant name, so logs show
                // "InsertRecordMessage" for WRITE_DATA_ITEM.
                name = "InsertRecordMessage";
                break;
            case SHOW_DATA_ITEM:
                // Likewise, SHOW_DATA_ITEM is logged as "QueryRecordMessage".
                name = "QueryRecordMessage";
                break;
            // SEARCH_DATA is matched here alongside the two 0x09 search variants, even though its
            // value is in group 0x0A.
            case SEARCH_DATA:
                name = "SearchDataMessage";
                break;
            case SEARCH_DATA_WITH_DATA_FIELD_VALUE:
                name = "SearchDataWithDataFieldValueMessage";
                break;
            case SEARCH_DATA_WITH_VALUE:
                name = "SearchDataWithValueMessage";
                break;
            case SHOW_AD:
                name = "ShowAdMessage";
                break;
            case OPEN_URL:
                name = "OpenUrlMessage";
                break;
            case CALL:
                name = "CallMessage";
                break;
            case CAMERA:
                name = "CameraMessage";
                break;
            case SEND_MESSAGE:
                name = "SendMessageMessage";
                break;
            case PICK_IMAGE:
                name = "PickImageMessage";
                break;

            // Alradex UI Messages.
            case OPEN_SETTINGS:
                // The 0x0B group types use plain names without the "[Internal]" prefix.
                name = "OpenSettingsMessage";
                break;
            case START_CHAT:
                name = "StartChatMessage";
                break;
            case OPEN_CART:
                name = "OpenCartMessage";
                break;
            case OPEN_ORDERS:
                name = "OpenOrdersMessage";
                break;

            // Internal types.
            case SHOW_PROFILE:
                // Internal types are logged with a "[Internal]" prefix so they stand out from the
                // other types.
                name = "[Internal] ShowProfileMessage";
                break;
            case FORCE_SIGN_OUT:
                name = "[Internal] ForceSignOutMessage";
                break;
            case MOVE_TO_LOCATION:
                name = "[Internal] MoveToLocationMessage";
                break;
            case SHOW_FOLLOWERS:
                name = "[Internal] ShowFollowersMessage";
                break;
            case SHOW_COMMENTS:
                name = "[Internal] ShowCommentsMessage";
                break;
            case SHOW_RATINGS:
                name = "[Internal] ShowRatingsMessage";
                break;

            case BLOCKCHAIN_SIGN_UP:
                // Blockchain names start with "OpenBlockchain" and drop the "Message" suffix used
                // by the other cases.
                name = "OpenBlockchainSignUp";
                break;
            case BLOCKCHAIN_CREATE_ACCOUNT:
                name = "OpenBlockchainCreateAccount";
                break;
            case BLOCKCHAIN_SIGN_IN:
                name = "OpenBlockchainSignIn";
                break;
            case BLOCKCHAIN_SEND_COIN:
                name = "OpenBlockchainSendCoin";
                break;
            case BLOCKCHAIN_ACCOUNT_STATEMENT:
                name = "OpenBlockchainAccountStatement";
                break;
            // INVALID and any value without a case, including new constants not yet listed here,
            // return "Not supported message.", so adding a type means adding a case here too.
            default:
                name = "Not supported message.";
                break;
        }

        return name;
    }
}
