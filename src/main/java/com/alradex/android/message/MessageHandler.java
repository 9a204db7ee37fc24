/*
 * Routes one Message by type on run(). A subclass can consume the message first through
 * handleMessage, and otherwise a switch sends it to a static helper. The helpers start activities,
 * change UiBlock views, run DataBlock queries, ask for runtime permissions, or sign the user in
 * and out. Arguments are read by position from the message's argument list and checked with
 * instanceof, so a badly formed message usually does nothing or shows a toast. Chained work runs
 * through the message's next message, which goes back to MessageDispatcher after sign-out finishes
 * or after a sign-in broadcast; the static sPendingSignInReceiver is the only state shared between
 * calls.
 */
package com.alradex.android.message;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.ActivityCallerRequestHandler;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBlockChainActivity;
import com.alradex.android.app.AlradexCartActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.app.AlradexConversationActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexFollowActivity;
import com.alradex.android.app.AlradexOrderHistoryActivity;
import com.alradex.android.app.AlradexProfileActivity;
import com.alradex.android.app.AlradexRatingActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.app.AlradexTabLayoutActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.service.profile.Profile;
import com.alradex.android.service.profile.User;
import com.alradex.android.task.AdMobAdTask;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.SignOutTask;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance wraps exactly one Message and handles it once when run; subclasses extend the
 * routing by overriding handleMessage rather than editing the switch.
 */
public class MessageHandler implements Runnable {

  public interface MessageHandlerCallback {
  }


  /**
   * Public argument positions for WRITE_DATA_ITEM messages, for code that builds or reads those
   * messages; nothing in this class reads these four.
   */
  public static final int WRITE_DATA_ITEM_INDEX_UIBLOCK_ID = 0;
  public static final int WRITE_DATA_ITEM_INDEX_DATABLOCK_ID = 1;
  public static final int WRITE_DATA_ITEM_INDEX_WRITE_PERMISSION = 2;
  public static final int WRITE_DATA_ITEM_INDEX_GROUPS = 3;

  /**
   * Argument positions for SEARCH_DATA: index 0 names the UiBlock, and every String from index 1
   * on is a field to search; canQuery and queryBlock read these.
   */
  public static final int SEARCH_DATA_INDEX_UIBLOCK = 0;
  public static final int SEARCH_DATA_INDEX_QUERY_FIELD = 1;

  /**
   * Argument positions for SHOW_TOAST: index 0 is a string resource name or literal text, and
   * index 1 is an optional Toast duration.
   */
  public static final int SHOW_TOAST_INDEX_TITLE_RESOURCE_ID = 0;
  public static final int SHOW_TOAST_INDEX_DURATION = 1;

  /**
   * The message being handled; every helper also takes it from here as a parameter, so the
   * activity, target uid, arguments and extras all come from this one object.
   */
  protected final Message mMessage;

  public MessageHandler(@NonNull Message message) {
    mMessage = message;
  }

  /**
   * Workflow:
   * 1. Handle messages with extended handleMessage method from a subclass.
   * 2. Handle common messages.
   **/
  @Override
  public void run() {
    // The subclass hook runs first and wins: a true result skips the default switch entirely, even
    // for types the switch would handle.
    if (handleMessage(mMessage)) {
      if (AlradexLog.DEBUG) {
        AlradexLog.d("message is handled by subclass %s", mMessage);
      }
      return;
    }
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message is handled in MessageHandler %s", mMessage);
    }
    // Type values that no case matches fall to the default and are silently ignored. Several cases
    // only log in debug builds, so a subclass must handle them to get any behaviour.
    switch (mMessage.getType()) {
      // system
      case MessageType.START_SCENE: startActivityFromMessage(mMessage); break;
      case MessageType.CLOSE_SCENE: finishActivity(mMessage); break;
      case MessageType.SIGN_IN: requireSignIn(mMessage); break;
      case MessageType.SIGN_OUT: confirmSignOut(mMessage); break;
      case MessageType.SIGN_UP: requireAuthentication(mMessage); break;
      case MessageType.SCAN_BARCODE: requestCameraPermission(mMessage); break;
      case MessageType.SHOW_TOAST: showToastMessage(mMessage); break;
      case MessageType.SHOW_SNACKBAR: showSnackbar(mMessage); break;

      // UiBlock
      case MessageType.REQUEST_LOAD_DATA: queryDataBlocks(mMessage, NetworkRequest.QUERY_TYPE_LOAD); break;
      case MessageType.REQUEST_LOAD_MORE_DATA: queryDataBlocks(mMessage, NetworkRequest.QUERY_TYPE_LOAD_PAGE); break;
      case MessageType.CHANGE_VISIBILITY_TOGGLE: toggleBlocksVisibility(mMessage); break;
      case MessageType.CHANGE_VISIBILITY_VISIBLE: setBlocksVisibility(mMessage, View.VISIBLE); break;
      case MessageType.CHANGE_VISIBILITY_INVISIBLE: setBlocksVisibility(mMessage, View.INVISIBLE); break;
      case MessageType.CHANGE_VISIBILITY_GONE: setBlocksVisibility(mMessage, View.GONE); break;
      case MessageType.SCROLL_TO_TOP: smoothScrollBlock(mMessage, SCROLL_TOP); break;
      case MessageType.SCROLL_TO_BOTTOM: smoothScrollBlock(mMessage, SCROLL_BOTTOM); break;
      case MessageType.SCROLL_TO_LEFT: smoothScrollBlock(mMessage, SCROLL_LEFT); break;
      case MessageType.SCROLL_TO_RIGHT: smoothScrollBlock(mMessage, SCROLL_RIGHT); break;

      // External
      case MessageType.OPEN_URL: openExternalBrowser(mMessage); break;
      case MessageType.CALL: requestCallPhone(mMessage); break;
      case MessageType.SEND_MESSAGE: logUnsupportedSendMessage(mMessage); break;
      case MessageType.PICK_IMAGE: requestWriteStorage(mMessage); break;

      // Media
      case MessageType.SHOW_IMAGE: logUnsupportedShowImage(mMessage); break;
      case MessageType.SHOW_IMAGE_LIST: logUnsupportedShowImageList(mMessage); break;
      case MessageType.CAMERA: requestStoragePermission(mMessage); break;

      // Data
      case MessageType.WRITE_DATA_ITEM: insertRecord(mMessage); break;
      case MessageType.SHOW_DATA_ITEM: openDataItem(mMessage); break;
      case MessageType.SEARCH_DATA_WITH_DATA_FIELD_VALUE: logUnsupportedSearchByField(mMessage); break;
      case MessageType.SHOW_AD: showAdMobAd(mMessage); break;
      case MessageType.SEARCH_DATA_WITH_VALUE: startSceneWithFields(mMessage); break;

      // Block Query
      case MessageType.SEARCH_DATA: queryBlock(mMessage); break;

      // Menu
      case MessageType.OPEN_SETTINGS: openSettings(mMessage); break;
      case MessageType.START_CHAT: openConversation(mMessage); break;
      case MessageType.OPEN_CART: openCart(mMessage); break;
      case MessageType.OPEN_ORDERS: openOrderHistory(mMessage); break;

      // BlockChain
      case MessageType.BLOCKCHAIN_SIGN_UP: openBlockChainSignUp(mMessage); break;
      case MessageType.BLOCKCHAIN_CREATE_ACCOUNT: openBlockChainCreateAccount(mMessage); break;
      case MessageType.BLOCKCHAIN_SIGN_IN: openBlockChainSignIn(mMessage); break;
      case MessageType.BLOCKCHAIN_SEND_COIN: openBlockChainSendCoin(mMessage); break;
      case MessageType.BLOCKCHAIN_ACCOUNT_STATEMENT: openBlockChainAccountStatement(mMessage); break;

      // Social
      case MessageType.SHOW_PROFILE: openProfile(mMessage); break;
      case MessageType.FORCE_SIGN_OUT: signOutSilently(mMessage); break;
      case MessageType.MOVE_TO_LOCATION: logUnsupportedMoveToLocation(mMessage); break;
      case MessageType.SHOW_FOLLOWERS: openFollowActivity(mMessage); break;

      case MessageType.SHOW_COMMENTS: openCommentDispatch(mMessage); break;
      case MessageType.SHOW_RATINGS: openRatingDispatch(mMessage); break;

      default: break;
    }
  }

  /**
   * Override point for subclasses: return true when the message was fully handled so run() stops
   * there; the base version claims nothing.
   */
  protected boolean handleMessage(Message message) {
    return false;
  }

  /**
   * Hands the chained follow-up message, if any, back to the shared dispatcher queue instead of
   * running it inline.
   */
  private void dispatchNextMessage() {
    Message next = mMessage.getNextMessage();
    if (next != null) {
      MessageDispatcher.getInstance().add(next);
    }
  }

  /**
   * Scroll modes passed from run() to smoothScrollBlock; only the four values below are chosen,
   * and any other value leaves the target at 0,0.
   */
  private static final int SCROLL_TOP = 0;
  private static final int SCROLL_BOTTOM = 1;
  private static final int SCROLL_LEFT = 2;
  private static final int SCROLL_RIGHT = 3;

  /**
   * Tab-layout scenes carry one extra leading argument (the tab position), so every later argument
   * sits one index further on; these offsets apply that shift.
   */
  private static final int ARG_OFFSET_MAIN_SCENE = 0;
  private static final int ARG_OFFSET_TAB_SCENE = 1;

  private static void logUnsupportedSearchByField(@NonNull Message message) {
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message SEARCH_DATA_WITH_DATA_FIELD_VALUE is not supported by default handler.");
    }
  }

  /**
   * Expects [filter value, scene class, tab position or uiBlockId, ...]. With fewer than four
   * arguments nothing happens. Example for a plain scene: ["red", SceneA.class, "list1", "color",
   * "size"] sends __data "red", __uiBlockId "list1" and __fields [color, size].
   */
  private static void startSceneWithFields(@NonNull Message message) {
    List<Object> messageArgs = message.getArgumentList();
    if (messageArgs.size() < 4) {
      return;
    }
    Class<?> sceneClass = null;
    if (messageArgs.get(1) != null) {
      // The cast fails with ClassCastException if index 1 holds something other than a Class; only
      // null is turned into the failure toast below.
      sceneClass = ((Class<?>) messageArgs.get(1));
    }
    AlradexBaseActivity activity = message.getActivity();
    if (sceneClass == null) {
      ToastUtils.showToast(activity, R.string.failed_to_start_scene);
      return;
    }
    Intent intent = new Intent();
    intent.putExtra("__callerUid", message.getTargetUid());
    intent.putExtra("__callerRequestType", ActivityConstants.CallerRequest.REQUEST_FILTERED_DATABLOCK);
    intent.putExtra("__dataType", String.class);
    // The filter value is always sent as a String, so any argument type is converted with
    // String.valueOf and a null becomes "null".
    intent.putExtra("__data", String.valueOf(messageArgs.get(0)));
    boolean isMainScene = true;

    if (AlradexTabLayoutActivity.class.isAssignableFrom(sceneClass)) {
      isMainScene = false;

      if (messageArgs.get(2) != null) {
        // For a tab scene, index 2 is the tab position and must be an Integer, or the unboxing
        // cast throws.
        intent.putExtra("__position", ((int) messageArgs.get(2)));
      }
    }
    int index = isMainScene ? ARG_OFFSET_MAIN_SCENE : ARG_OFFSET_TAB_SCENE;
    // Main scene reads the uiBlockId at index 2, tab scene at index 3; with exactly four arguments
    // on a tab scene, the field list below starts at index 4 and comes out empty.
    intent.putExtra("__uiBlockId", String.valueOf(messageArgs.get(index + 2)));

    List<Object> sub = messageArgs.subList(index + 3, messageArgs.size());
    ArrayList<String> fields = new ArrayList<>();
    // Non-String entries in the tail are dropped without notice, so only String field names reach
    // the target scene.
    for (Object o : sub) {
      if (o instanceof String) {
        fields.add(String.valueOf(o));
      }
    }
    intent.putStringArrayListExtra("__fields", fields);

    startActivityOrQuery(activity, sceneClass, intent);
  }

  /**
   * Launches sceneClass with the prepared intent, unless the current activity is already of that
   * exact class; in that case the filter is applied in place to the DataBlock bound to
   * __uiBlockId, so no duplicate screen is stacked.
   */
  private static void startActivityOrQuery(AlradexBaseActivity activity,
                                           Class<?> sceneClass,
                                           Intent intent) {
    // Exact class equality is used, so a subclass of sceneClass still starts a new activity.
    if (activity.getClass().equals(sceneClass)) {
      BlockManager blockManager = BlockManager.find(activity);
      if (blockManager != null) {
        String uiBlockId = intent.getStringExtra("__uiBlockId");
        DataBlock block = blockManager.findDataBlockForUiBlockId(uiBlockId);
        // The intent is never started here; it only carries the caller uid, the data and the
        // fields to the in-place filtered request.
        ActivityCallerRequestHandler.handleRequestFilteredDataBlock(intent, block);
        return;
      }
    }
    // Reached when the classes differ or no BlockManager is found, so the same intent extras work
    // either way.
    intent.setClass(activity, sceneClass);
    ActivityCompat.startActivity(activity, intent, null);
  }

  /**
   * Expects [scene class, optional tab position, data, optional data block id]; the tab position
   * exists only when the class is a tab layout activity, which shifts the data argument from index
   * 1 to index 2.
   */
  private static void startActivityFromMessage(Message message) {
    Class<?> sceneClass = null;
    if (message.getArgumentAtIndex(0) != null) {
      sceneClass = ((Class<?>) message.getArgumentAtIndex(0));
    }
    if (sceneClass == null) {
      ToastUtils.showToast(message.getActivity(), R.string.failed_to_start_scene);
      return;
    }
    Intent intent = new Intent(message.getActivity(), sceneClass);
    intent.putExtra("__callerUid", message.getTargetUid());
    boolean isMainScene = true;

    if (AlradexTabLayoutActivity.class.isAssignableFrom(sceneClass)) {
      isMainScene = false;
      if (message.getArgumentAtIndex(1) != null) {
        // The position must be an Integer when present; the cast does not check for other types.
        intent.putExtra("__position", ((int) message.getArgumentAtIndex(1)));
      }
    }
    putDataExtra(message, isMainScene, intent);
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  /**
   * Copies the scene's data argument into __data, with __dataType naming its boxed class so the
   * receiver knows how to read it back. A null or unrecognised type adds neither extra.
   */
  private static void putDataExtra(Message message, boolean isMainScene, Intent intent) {
    int index = isMainScene ? ARG_OFFSET_MAIN_SCENE : ARG_OFFSET_TAB_SCENE;
    Object arg = message.getArgumentAtIndex(index + 1);
    // A null argument is allowed and means the scene is opened without data.
    if (arg == null) {
      // do nothing
    } else if (arg instanceof Integer) {
      intent.putExtra("__dataType", Integer.class);
      intent.putExtra("__data", (Integer) arg);
    } else if (arg instanceof Long) {
      intent.putExtra("__dataType", Long.class);
      intent.putExtra("__data", (Long) arg);
    } else if (arg instanceof Float) {
      intent.putExtra("__dataType", Float.class);
      intent.putExtra("__data", (Float) arg);
    } else if (arg instanceof Double) {
      intent.putExtra("__dataType", Double.class);
      intent.putExtra("__data", (Double) arg);
    } else if (arg instanceof Boolean) {
      intent.putExtra("__dataType", Boolean.class);
      intent.putExtra("__data", (Boolean) arg);
    } else if (arg instanceof String) {
      intent.putExtra("__dataType", String.class);
      intent.putExtra("__data", ((String) arg));
    } else if (arg instanceof BaseModel) {
      // A BaseModel is sent only together with the String data block id that follows it; without
      // that id, no data extras are added at all.
      Object arg1 = message.getArgumentAtIndex(index + 2);
      if (arg1 != null && arg1 instanceof String) {
        intent.putExtra("__dataBlockId", ((String) arg1));
        intent.putExtra("__dataType", BaseModel.class);
        intent.putExtra("__data", ((BaseModel) arg));
      }
    }
  }

  private static void finishActivity(Message message) {
    // finishAfterTransition lets a running exit transition finish before the activity closes, and
    // falls back to a plain finish on platforms without transitions.
    ActivityCompat.finishAfterTransition(message.getActivity());
  }

  // The receiver waiting to resume the latest chained message after sign-in, if any.
  private static BroadcastReceiver sPendingSignInReceiver;

  /**
   * When signed out, opens the authentication screen and parks the chained next message on a local
   * broadcast receiver until sign-in is announced. When signed in but the session has expired, the
   * message is turned into a sign-out that runs silently.
   */
  private static void requireSignIn(Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      if (AuthManager.getInstance().isExpired()) {
        message.setType(MessageType.SIGN_OUT);
        Message next = new Message.Builder(message.getActivity(), message.getTargetUid())
            .type(message.getType())
            .build();
        // The chained message is dispatched by signOut's listener once the sign-out task ends.
        message.setNextMessage(next);
        signOut(message, true);
      }
    } else {
      // start authentication activity
      Intent intent = new Intent(message.getActivity(), AlradexAuthenticationActivity.class);
      intent.putExtra("__callerUid", message.getTargetUid());
      ActivityCompat.startActivity(message.getActivity(), intent, null);
      // A chained message ("sign in, then continue") resumes once the sign-in is broadcast.
      final Message next = message.getNextMessage();
      if (next != null) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(message.getActivity());
        // Only one pending continuation is kept: a newer sign-in request unregisters the older
        // receiver, and the older chained message is dropped.
        if (sPendingSignInReceiver != null) {
          broadcasts.unregisterReceiver(sPendingSignInReceiver);
        }
        sPendingSignInReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent signedIn) {
            // The receiver removes itself on the first broadcast, so the chained message resumes
            // at most once per registration.
            broadcasts.unregisterReceiver(this);
            // The static field is cleared only if it still points at this receiver, so a newer
            // registration made in the meantime is not lost.
            if (sPendingSignInReceiver == this) {
              sPendingSignInReceiver = null;
            }
            MessageDispatcher.getInstance().add(next);
          }
        };
        // LocalBroadcastManager is process-local, so only a sign-in announced inside this app with
        // this exact action resumes the chain.
        broadcasts.registerReceiver(sPendingSignInReceiver,
            new IntentFilter("com.alradex.android.intent.action.message.SIGN_IN"));
      }
    }
  }

  /**
   * Used for forced sign-out: with silent set, no success or failure toast is shown, but a chained
   * next message is still dispatched when the task ends.
   */
  private static void signOutSilently(Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      // sign out silently
      signOut(message, true);
    }
  }

  /**
   * MOVE_TO_LOCATION has no default behaviour; a subclass must handle it in handleMessage.
   */
  private static void logUnsupportedMoveToLocation(Message message) {
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message MOVE_TO_LOCATION is not supported by default handler.");
    }
  }

  /**
   * Index 0 must be an Integer mode or nothing opens; index 1 is an optional Integer user id that
   * becomes -1 when missing or of another type.
   */
  private static void openFollowActivity(Message message) {
    Object o = message.getArgumentAtIndex(0);
    if (o != null && o instanceof Integer) {
      int mode = (Integer) o;
      o = message.getArgumentAtIndex(1);
      int userId = -1;
      if (o != null && o instanceof Integer) {
        userId = (Integer) o;
      }
      Intent intent = new Intent(message.getActivity(), AlradexFollowActivity.class);
      intent.putExtra("mode", mode);
      intent.putExtra("user_id", userId);
      ActivityCompat.startActivity(message.getActivity(), intent, null);
    }
  }

  /**
   * Index 0 selects the comment mode. The user-comments mode goes to openCommentActivity and any
   * other Integer goes to data-item comments; a non-Integer first argument does nothing.
   */
  private static void openCommentDispatch(Message message) {
    Object arg = message.getArgumentAtIndex(0);
    if (arg != null && arg instanceof Integer) {
      switch ((Integer) arg) {
        case AlradexCommentActivity.MODE_USER_COMMENTS:
          openCommentActivity(message);
          break;
        default:
          openCommentForData(message);
          break;
      }
    }
  }

  /**
   * Signed-out users are routed through SIGN_IN with this same message chained as next, so the
   * comment screen opens after the sign-in broadcast arrives (see requireSignIn).
   */
  private static void openCommentActivity(Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      Intent intent = new Intent(message.getActivity(), AlradexCommentActivity.class);
      Object arg = message.getArgumentAtIndex(1);
      if (arg != null && arg instanceof String) {
        String s = String.valueOf(arg);
        if (Utils.isValidEmail(s)) {
          intent.putExtra("email", s);
        } else {
          intent.putExtra("username", s);
        }
      }
      intent.putExtra("mode", AlradexCommentActivity.MODE_USER_COMMENTS);
      // Started for a result with REQUEST_SHOW_COMMENT, so the calling activity can react when the
      // comment screen returns.
      ActivityCompat.startActivityForResult(message.getActivity(), intent,
          ActivityConstants.RequestCode.REQUEST_SHOW_COMMENT, null);
    } else {
      MessageHelper.sendMessage(new Message.Builder(message.getActivity(), message.getTargetUid())
          .type(MessageType.SIGN_IN)
          .nextMessage(message)
          .build());
    }
  }

  /**
   * Indexes 1 and 2 (data block id and data id) must both be Strings or a failure toast is shown;
   * index 3 (Parcelable options) and index 4 (String title) are optional and are only added when
   * their types match.
   */
  private static void openCommentForData(Message message) {
    Object arg1 = message.getArgumentAtIndex(1);
    Object arg2 = message.getArgumentAtIndex(2);

    if (arg1 != null && arg1 instanceof String
        && arg2 != null && arg2 instanceof String) {
      Intent intent;
      intent = new Intent(message.getActivity(), AlradexCommentActivity.class);
      intent.putExtra("mode", AlradexCommentActivity.MODE_DATA_ITEM);
      intent.putExtra("__dataBlockId", String.valueOf(arg1));
      intent.putExtra("__dataId", String.valueOf(arg2));

      Object arg = message.getArgumentAtIndex(3);
      if (arg != null && arg instanceof Parcelable) {
        intent.putExtra("options", ((Parcelable) arg));
      }
      arg = message.getArgumentAtIndex(4);
      if (arg != null && arg instanceof String) {
        intent.putExtra("__title", String.valueOf(arg));
      }
      ActivityCompat.startActivityForResult(message.getActivity(), intent,
          ActivityConstants.RequestCode.REQUEST_SHOW_COMMENT, null);
    } else {
      ToastUtils.showToast(message.getActivity(), R.string.load_comment_failed);
    }
  }

  /**
   * Only data-item ratings open a screen; the user-ratings mode is accepted but does nothing, and
   * a non-Integer first argument is ignored.
   */
  private static void openRatingDispatch(Message message) {
    Object arg = message.getArgumentAtIndex(0);
    if (arg != null && arg instanceof Integer) {
      switch ((Integer) arg) {
        case AlradexRatingActivity.MODE_USER_RATINGS:
          // not handled
          break;
        default:
          openRatingActivity(message);
          break;
      }
    }
  }

  /**
   * Unlike comments, ratings require the options Parcelable at index 3 in addition to the two
   * String ids; the title at index 4 may be any type, is converted to a String, or stays a null
   * extra.
   */
  private static void openRatingActivity(Message message) {
    Object arg1 = message.getArgumentAtIndex(1);
    Object arg2 = message.getArgumentAtIndex(2);
    Object arg3 = message.getArgumentAtIndex(3);
    if (arg1 != null && arg1 instanceof String && arg2 != null && arg2 instanceof String
        && arg3 != null && arg3 instanceof Parcelable) {
      Object arg4 = message.getArgumentAtIndex(4);
      Intent intent = new Intent(message.getActivity(), AlradexRatingActivity.class);
      intent.putExtra("mode", AlradexRatingActivity.MODE_DATA_ITEM);
      intent.putExtra("__dataBlockId", String.valueOf(arg1));
      intent.putExtra("__dataId", String.valueOf(arg2));
      intent.putExtra("options", ((Parcelable) arg3));
      // String.valueOf is used only for a non-null argument, so a missing title stays a real null
      // rather than the text "null".
      intent.putExtra("__title", arg4 == null ? null : String.valueOf(arg4));
      ActivityCompat.startActivityForResult(message.getActivity(), intent,
          ActivityConstants.RequestCode.REQUEST_SHOW_RATING, null);
    } else {
      ToastUtils.showToast(message.getActivity(), R.string.load_rating_failed);
    }
  }

  /**
   * A signed-in user must confirm in a dialog before a non-silent sign-out; Cancel just dismisses
   * it. A signed-out user gets the SIGN_IN flow instead, with the message retyped first so later
   * code sees SIGN_IN.
   */
  private static void confirmSignOut(final Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      new AlertDialog.Builder(message.getActivity())
          .setMessage(R.string.confirm_sign_out)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              signOut(message, false);
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .create()
          .show();
    } else {
      message.setType(MessageType.SIGN_IN);
      requireSignIn(message);
    }
  }

  /**
   * Runs SignOutTask on the thread pool; the listener shows a spinner at the start and hides it at
   * the end. The listener reads the activity from the message each time, so it uses whatever
   * activity the message holds when the task calls back.
   */
  private static void signOut(final Message message, final boolean silent) {
    BaseTask.TaskListener listener = new BaseTask.TaskListener() {
      @Override
      public void onBeginRequest(BaseTask task) {
        AlradexBaseActivity activity = message.getActivity();
        activity.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER,
            0, 0);
      }

      @Override
      public void onEndRequest(BaseTask task, Object result) {
        AlradexBaseActivity activity = message.getActivity();
        activity.requestDismissProgressBar(true);
        // The task result is expected to be an Intent; an "errorMessage" extra marks the failure
        // case.
        Intent intent = ((Intent) result);
        if (!silent) {
          if (intent.hasExtra("errorMessage")) {
            if (AlradexLog.DEBUG) {
              AlradexLog.d("error message: %s",
                  intent.getStringExtra("errorMessage"));
            }
            ToastUtils.showToast(
                message.getActivity(),
                message.getActivity().getString(R.string.auth_failed_to_sign_out));
          } else {
            ToastUtils.showToast(
                message.getActivity(),
                R.string.auth_succeed_to_sign_out);
          }
        }
        // The chained message is dispatched whether the sign-out succeeded or failed, and also in
        // silent mode.
        if (message.getNextMessage() != null) {
          MessageDispatcher.getInstance().add(message.getNextMessage());
        }
      }
    };
    new SignOutTask(message.getActivity(), message.getActivity(), listener)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Starts the authentication screen only when signed out. Unlike requireSignIn, it registers no
   * receiver, so a chained next message is not resumed here.
   */
  private static void requireAuthentication(Message message) {
    if (!AuthManager.getInstance().isSignedIn(message.getActivity())) {
      // start authentication activity
      Intent intent = new Intent(message.getActivity(), AlradexAuthenticationActivity.class);
      intent.putExtra("__callerUid", message.getTargetUid());
      ActivityCompat.startActivity(message.getActivity(), intent, null);
    }
  }

  /**
   * Runs the camera-gated action once CAMERA is granted, chosen by message type; a denial shows a
   * toast and stops. It is also the second step of the storage-then-camera chain that
   * StoragePermissionCallback starts.
   */
  private static final class CameraPermissionCallback implements AlradexBaseActivity.PermissionCallback {

    private final Message message;

    private CameraPermissionCallback(@NonNull Message message) {
      this.message = message;
    }

    @Override
    public void onCheckPermission(@NonNull AlradexBaseActivity activity,
                                  @NonNull String permission,
                                  int requestCode, boolean granted) {
      if (!granted) {
        ToastUtils.showToast(message.getActivity(),
            message.getActivity().getString(R.string.permission_not_allowed_format,
                Manifest.permission.CAMERA));
        if (AlradexLog.DEBUG) {
          AlradexLog.d(message.getActivity().getString(R.string.permission_not_allowed_format,
              Manifest.permission.CAMERA));
        }
        return;
      }
      // PICK_IMAGE and CAMERA reach this switch only after WRITE_EXTERNAL_STORAGE was granted,
      // while SCAN_BARCODE asks for CAMERA directly.
      switch (message.getType()) {
        case MessageType.SCAN_BARCODE:
          MessageHandlers.scanBarcode(message);
          break;
        case MessageType.CAMERA:
          MessageHandlers.takePhoto(message);
          break;
        case MessageType.PICK_IMAGE:
          MessageHandlers.pickImage(message);
          break;
        default:
          break;
      }
    }
  }

  /**
   * SCAN_BARCODE needs only the camera permission; the outcome comes back through
   * CameraPermissionCallback.
   */
  private static void requestCameraPermission(Message message) {
    PermissionRequester.request(message.getActivity(),
        Manifest.permission.CAMERA,
        PermissionConstants.RequestCode.PERMISSION_REQUEST_CAMERA,
        new CameraPermissionCallback(message));
  }

  /**
   * Checks only that indexes 0 and 1 are non-null, not their types.
   */
  private static boolean hasTwoArguments(@NonNull Message message) {
    return message.getArgumentAtIndex(0) != null && message.getArgumentAtIndex(1) != null;
  }

  /**
   * Index 0 is treated first as a string resource name and then as literal text: "hello" shows
   * R.string.hello if such a resource exists, or the word hello otherwise. A non-String first
   * argument shows nothing.
   */
  private static void showToastMessage(Message message) {
    Object arg = message.getArgumentAtIndex(SHOW_TOAST_INDEX_TITLE_RESOURCE_ID);
    if (arg != null && arg instanceof String) {
      String s = ((String) arg);
      int resId = Utils.getResourceId(message.getActivity(), s, "string");
      String text = s;
      // Utils.getResourceId returns a positive id only for a real resource, so zero or less keeps
      // the literal text.
      if (resId > 0) {
        try {
          text = message.getActivity().getString(resId);
        } catch (Resources.NotFoundException e) {
          AlradexLog.d("failed to find resource for %s (%s).",
              resId, e.getLocalizedMessage());
        }
      }
      arg = message.getArgumentAtIndex(SHOW_TOAST_INDEX_DURATION);
      int duration = Toast.LENGTH_SHORT;
      // The duration is passed through unchecked; the default is Toast.LENGTH_SHORT.
      if (arg != null && arg instanceof Integer) {
        duration = ((int) arg);
      }
      ToastUtils.showToast(message.getActivity(), text, duration);
    }
  }

  /**
   * Needs a BlockManager for the target and a UiBlock at index 0, since the snackbar is anchored
   * to that block's view. Index 1 is the text or a string resource name; 2, 3 and 4 are an
   * optional Integer duration, action label and click listener.
   */
  private static void showSnackbar(Message message) {
    if (hasTwoArguments(message)
        && BlockManager.find(message.getTargetUid()) != null) {
      UiBlock block =
          MessageUtils.findUiBlockFromMessageArgumentAtIndex(message, 0);
      if (block != null) {
        Object arg = message.getArgumentAtIndex(2);
        // -1 is the default duration when none is given and is passed on unchanged to
        // SnackbarUtils.
        int duration = -1;
        if (arg != null && arg instanceof Integer) {
          duration = ((int) arg);
        }
        String action = "";
        arg = message.getArgumentAtIndex(3);
        if (arg != null && arg instanceof String) {
          action = ((String) arg);
        }
        View.OnClickListener listener = null;
        arg = message.getArgumentAtIndex(4);
        if (arg != null && arg instanceof View.OnClickListener) {
          listener = ((View.OnClickListener) arg);
        }
        // This is an unchecked cast, so a non-String at index 1 throws ClassCastException;
        // hasTwoArguments checks only for null.
        String s = (String) message.getArgumentAtIndex(1);
        int resId = Utils.getResourceId(message.getActivity(), s, "string");
        if (resId > 0) {
          s = message.getActivity().getString(resId);
        }
        SnackbarUtils.showSnackbar(block.getView(), s, duration, action, listener);
      }
    }
  }

  /**
   * Arguments are read in pairs of (data block uid, case uid), e.g. ["feed","c1","news","c2"]
   * queries two blocks. A pair is skipped if either value is not a String or no block matches it.
   */
  private static void queryDataBlocks(Message message, int queryType) {
    final int step = 2;
    BlockManager manager = BlockManager.find(message.getTargetUid());
    int size = message.getArgumentList().size();
    if (manager != null) {
      // k advances by the pair size, so the case uid of each pair is read at k + 1.
      for (int k = 0; k < size; k += step) {
        Object dataBlockUid = message.getArgumentAtIndex(k);
        Object caseUid = message.getArgumentAtIndex(k + 1);
        if (dataBlockUid != null && dataBlockUid instanceof String
            && caseUid != null && caseUid instanceof String) {
          DataBlock block = manager.getDataBlock(((String) dataBlockUid), ((String) caseUid));
          if (block != null) {
            // Query type 0 (type 769) resets the request info so the query starts fresh. Query
            // type 1 (type 770) keeps it. The query type value is also passed on to query.
            if (queryType == NetworkRequest.QUERY_TYPE_LOAD) {
              // Runs before query so that a full load does not keep the paging state of an earlier
              // request.
              block.resetNetworkRequestInfo();
            }
            block.query(queryType, null);
          }
        }
      }
    }
  }

  /**
   * Every argument is tried as a UiBlock reference; arguments that resolve to no block are
   * skipped.
   */
  private static void toggleBlocksVisibility(Message message) {
    for (int k = 0; k < message.getArgumentList().size(); ++k) {
      UiBlock block =
          MessageUtils.findUiBlockFromMessageArgumentAtIndex(message, k);
      if (block != null) {
        View view = block.getView();
        // View.isShown is false when any ancestor is hidden, so a visible child of a hidden parent
        // is made VISIBLE rather than GONE.
        int visibility = view.isShown() ? View.GONE : View.VISIBLE;
        view.setVisibility(visibility);
      }
    }
  }

  /**
   * Applies the same visibility to every argument that resolves to a UiBlock, so one message can
   * show or hide many blocks.
   */
  private static void setBlocksVisibility(Message message, int visibility) {
    for (int k = 0; k < message.getArgumentList().size(); ++k) {
      UiBlock block =
          MessageUtils.findUiBlockFromMessageArgumentAtIndex(message, k);
      if (block != null) {
        View view = block.getView();
        view.setVisibility(visibility);
      }
    }
  }

  /**
   * Any non-null first argument is converted to a String and opened; an empty argument list does
   * nothing.
   */
  private static void openExternalBrowser(Message message) {
    Object arg = message.getArgumentAtIndex(0);
    if (arg != null) {
      NetworkUtils.openExternalBrowser(message.getActivity(), String.valueOf(arg));
    }
  }

  /**
   * After the CALL_PHONE request returns, it takes the number from the "phone" extra if present,
   * otherwise from a String at index 0, and starts ACTION_CALL with a tel: URI. An empty or
   * missing number does nothing.
   */
  private static final class CallPhonePermissionCallback implements AlradexBaseActivity.PermissionCallback {

    private final Message message;

    private CallPhonePermissionCallback(@NonNull Message message) {
      this.message = message;
    }

    @Override
    public void onCheckPermission(@NonNull AlradexBaseActivity activity,
                                  @NonNull String permission,
                                  int requestCode, boolean granted) {
      if (!granted) {
        ToastUtils.showToast(message.getActivity(),
            message.getActivity().getString(R.string.permission_not_allowed_format,
                Manifest.permission.CALL_PHONE));
        AlradexLog.d(
            message.getActivity().getString(R.string.log_permission_not_allowed_format,
            "call", Manifest.permission.CALL_PHONE));
      }
      String phone = null;
      Bundle extras = message.getExtras();
      // The extras entry takes priority over the argument list even when its value is null.
      if (extras != null && extras.containsKey("phone")) {
        phone = extras.getString("phone");
      } else {
        Object arg = message.getArgumentAtIndex(0);
        if (arg != null && arg instanceof String) {
          phone = String.valueOf(arg);
        }
      }
      if (!TextUtils.isEmpty(phone)) {
        // ACTION_CALL throws SecurityException when the permission is not held; that case is
        // caught here and reported with the same toast.
        try {
          Intent intent = new Intent(Intent.ACTION_CALL);
          intent.setData(Uri.parse("tel:" + phone));
          ActivityCompat.startActivity(message.getActivity(), intent, null);
        } catch (SecurityException e) {
          ToastUtils.showToast(message.getActivity(),
              message.getActivity().getString(R.string.permission_not_allowed_format,
                  Manifest.permission.CALL_PHONE));
          AlradexLog.e(e,
              message.getActivity().getString(R.string.log_permission_not_allowed_format,
              "call", Manifest.permission.CALL_PHONE));
        }
      }
    }
  }

  /**
   * The phone number is read only inside the callback, after the permission result is known.
   */
  private static void requestCallPhone(Message message) {
    PermissionRequester.request(message.getActivity(),
        Manifest.permission.CALL_PHONE,
        PermissionConstants.RequestCode.PERMISSION_REQUEST_CALL_PHONE, new CallPhonePermissionCallback(message));
  }

  /**
   * SEND_MESSAGE has no default behaviour and is only logged in debug builds.
   */
  private static void logUnsupportedSendMessage(Message message) {
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message SEND_MESSAGE is not supported by default handler.");
    }
  }

  /**
   * Does nothing unless the target has a BlockManager and index 0 resolves to a UiBlock. The mode
   * sets the x and y targets from the view's current scroll offset and its width or height.
   */
  private static void smoothScrollBlock(Message message, int mode) {
    if (BlockManager.find(message.getTargetUid()) == null) {
      return;
    }
    int x = 0, y = 0;
    UiBlock block =
        MessageUtils.findUiBlockFromMessageArgumentAtIndex(message, 0);
    if (block != null) {
      View view = block.getView();

      switch (mode) {
        case SCROLL_TOP:
          x = view.getScrollX();
          break;
        case SCROLL_BOTTOM:
          x = view.getScrollX();
          y = view.getHeight();
          break;
        case SCROLL_LEFT:
          y = view.getScrollY();
          break;
        case SCROLL_RIGHT:
          x = view.getWidth();
          y = view.getScrollY();
          break;
        default:
          break;
      }
      // The scroll call depends on the view type: list views and RecyclerViews scroll through
      // their own position APIs, ScrollView animates to x,y, and other views jump there without
      // animation.
      if (view instanceof AbsListView) {
        ((AbsListView) view).smoothScrollToPosition(x, y);
      } else if (view instanceof RecyclerView) {
        ((RecyclerView) view).smoothScrollToPosition(y);
      } else if (view instanceof ScrollView) {
        ((ScrollView) view).smoothScrollTo(x, y);
      } else {
        view.scrollTo(x, y);
      }
    }
  }

  /**
   * SHOW_IMAGE and SHOW_IMAGE_LIST have no default behaviour; subclasses must handle them.
   */
  private static void logUnsupportedShowImage(Message message) {
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message SHOW_IMAGE is not supported by default handler. <message=%s>", message);
    }
  }

  private static void logUnsupportedShowImageList(Message message) {
    if (AlradexLog.DEBUG) {
      AlradexLog.d("message SHOW_IMAGE_LIST is not supported by default handler. <message=%s>", message);
    }
  }

  /**
   * First step of the image flows: once storage write access is granted, it asks for CAMERA and
   * passes the same message to CameraPermissionCallback. A storage denial stops the chain with a
   * toast.
   */
  private static final class StoragePermissionCallback implements AlradexBaseActivity.PermissionCallback {
    private final Message message;

    private StoragePermissionCallback(@NonNull Message message) {
      this.message = message;
    }

    @Override
    public void onCheckPermission(@NonNull AlradexBaseActivity activity,
                                  @NonNull String permission,
                                  int requestCode, boolean granted) {
      if (granted) {
        PermissionRequester.request(message.getActivity(),
            Manifest.permission.CAMERA,
            PermissionConstants.RequestCode.PERMISSION_REQUEST_CAMERA,
            new CameraPermissionCallback(message));
      } else {
        ToastUtils.showToast(message.getActivity(),
            message.getActivity().getString(R.string.permission_not_allowed_format,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (AlradexLog.DEBUG) {
          AlradexLog.d(message.getActivity().getString(R.string.permission_not_allowed_format,
              Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
      }
    }
  }

  /**
   * CAMERA messages go through the same storage-then-camera sequence as PICK_IMAGE.
   */
  private static void requestStoragePermission(Message message) {
    requestWriteStorage(message);
  }

  private static void requestWriteStorage(Message message) {
    PermissionRequester.request(message.getActivity(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        PermissionConstants.RequestCode.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE,
        new StoragePermissionCallback(message));
  }

  /**
   * Writing a data item requires a signed-in user; otherwise only a toast is shown and no sign-in
   * is offered.
   */
  private static void insertRecord(final Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      MessageHandlers.editDataItem(message);
    } else {
      ToastUtils.showToast(
          message.getActivity(),
          message.getActivity().getString(R.string.auth_failed_to_insert_record));
    }
  }

  /**
   * Both ids are required and are converted with String.valueOf, so non-String ids such as
   * Integers are accepted as text.
   */
  private static void openDataItem(final Message message) {
    Object arg1 = message.getArgumentAtIndex(0);
    Object arg2 = message.getArgumentAtIndex(1);
    if (arg1 != null && arg2 != null) {
      Intent intent = new Intent(message.getActivity(), AlradexDataItemActivity.class);
      intent.putExtra("__dataBlockId", String.valueOf(arg1));
      intent.putExtra("__dataId", String.valueOf(arg2));
      ActivityCompat.startActivity(message.getActivity(), intent, null);
    }
  }

  /**
   * Index 0 is the ad format, index 1 the unit id and index 2 the size, each taken as its toString
   * value.
   */
  private static void showAdMobAd(Message message) {
    Object oFormat = message.getArgumentAtIndex(0);
    Object oUnitId = message.getArgumentAtIndex(1);
    Object oSize = message.getArgumentAtIndex(2);
    if (oFormat != null && oUnitId != null && oSize != null) {
      try {
        // The format must parse as an int and be one AdMobAdTask shows (not 1 banner, 3 native);
        // otherwise no ad is loaded and the error is logged only in debug builds. All three
        // arguments are required.
        int format = Integer.valueOf(oFormat.toString());
        AlradexBaseActivity activity = message.getActivity();
        AdMobAdTask task =
            new AdMobAdTask(activity, format, oSize.toString(), oUnitId.toString());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (IllegalArgumentException e) {
        if (AlradexLog.DEBUG) {
          AlradexLog.e(e, "unsupported AdMob BANNER format.");
        }
      }
    }
  }

  /**
   * The first argument may be a UiBlock or a String reference to one, at least one more argument
   * must follow it, and the extras must hold a "__query" string.
   */
  private static boolean canQuery(@NonNull Message message) {
    return message.getArgumentList().size() > 1
        && ((message.getArgumentAtIndex(SEARCH_DATA_INDEX_UIBLOCK) instanceof UiBlock)
                  || message.getArgumentAtIndex(SEARCH_DATA_INDEX_UIBLOCK) instanceof String)
        && message.getExtras() != null
        && message.getExtras().getString("__query") != null;
  }

  /**
   * Keeps only the String arguments from index 1 on, e.g. [block, "title", 5, "body"] gives
   * "title,body"; the block reference at index 0 is never a field.
   */
  private static String joinQueryFields(@NonNull Message message) {
    List<Object> args =
        message.getArgumentList().subList(SEARCH_DATA_INDEX_QUERY_FIELD, message.getArgumentList().size());
    List<String> fields = new ArrayList<>();
    for (Object o : args) {
      if (o instanceof String) {
        fields.add((String) o);
      }
    }
    return TextUtils.join(",", fields.toArray(new String[fields.size()]));
  }

  /**
   * Searches the DataBlock bound to the referenced UiBlock; a missing BlockManager, UiBlock or
   * DataBlock makes this a no-op.
   */
  private static void queryBlock(Message message) {
    if (canQuery(message)) {
      BlockManager manager = BlockManager.find(message.getTargetUid());
      if (manager != null) {

        UiBlock block =
            MessageUtils.findUiBlockFromMessageArgumentAtIndex(message, SEARCH_DATA_INDEX_UIBLOCK);
        if (block != null) {
          DataBlock dataBlock = manager.findDataBlockForUiBlock(block);
          if (dataBlock != null) {
            Bundle extras = message.getExtras();
            // canQuery already required non-null extras, so this assertion only records that rule.
            assert extras != null;
            String query = extras.getString("__query", "");
            String fields = joinQueryFields(message);

            NetworkRequestInfo networkRequestInfo = dataBlock.getNetworkRequestInfo();
            // The query and field list are stored on the block's request info before the query
            // runs, so the request carries them. The query is URL-encoded, as a filter's value
            // is, e.g. "a b" becomes "a%20b".
            networkRequestInfo.putQueryString("q", Uri.encode(query));
            // The field list is stored without URL encoding, unlike the query.
            networkRequestInfo.putQueryString("q_fields", fields);
            // The request info is reset after the q and q_fields values are stored and before the
            // query runs.
            networkRequestInfo.reset();

            // The query type comes from DataBlockHelper for this block, not from a fixed load or
            // page type.
            dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
          }
        }
      }
    }
  }

  /**
   * Settings open without any sign-in check; the caller uid lets the settings screen find the
   * caller.
   */
  private static void openSettings(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexSettingsActivity.class);
    intent.putExtra("__callerUid", message.getTargetUid());
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  /**
   * Needs a signed-in user and a String at index 0, which is sent as the conversation's "email"
   * extra.
   */
  private static void openConversation(Message message) {
    if (!AuthManager.getInstance().isSignedIn(message.getActivity())) {
      ToastUtils.showToast(message.getActivity(), R.string.request_sign_in);
      return;
    }
    final Object arg = message.getArgumentAtIndex(0);
    if (arg != null && arg instanceof String) {
      Intent intent = new Intent(message.getActivity(), AlradexConversationActivity.class);
      intent.putExtra("__callerUid", message.getTargetUid());
      intent.putExtra("email", String.valueOf(arg));
      ActivityCompat.startActivity(message.getActivity(), intent, null);
    } else {
      ToastUtils.showToast(message.getActivity(),
          R.string.failed_to_start_conversation);
    }
  }

  /**
   * The cart opens only for a signed-in user; otherwise the user only gets a sign-in reminder
   * toast.
   */
  private static void openCart(Message message) {
    if (!AuthManager.getInstance().isSignedIn(message.getActivity())) {
      ToastUtils.showToast(message.getActivity(), R.string.request_sign_in);
      return;
    }
    Intent intent = new Intent(message.getActivity(), AlradexCartActivity.class);
    intent.putExtra("__callerUid", message.getTargetUid());
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  /**
   * Each of the five blockchain openers starts the same activity and differs only in its
   * "blockchainType" string.
   */
  private static void openBlockChainSignUp(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexBlockChainActivity.class);
    intent.putExtra("blockchainType", "SignUp");
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  private static void openBlockChainCreateAccount(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexBlockChainActivity.class);
    intent.putExtra("blockchainType", "CreateAccount");
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  private static void openBlockChainSignIn(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexBlockChainActivity.class);
    intent.putExtra("blockchainType", "SignIn");
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  private static void openBlockChainSendCoin(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexBlockChainActivity.class);
    intent.putExtra("blockchainType", "SendCoin");
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  private static void openBlockChainAccountStatement(Message message) {
    Intent intent = new Intent(message.getActivity(), AlradexBlockChainActivity.class);
    intent.putExtra("blockchainType", "AccountStatement");
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  /**
   * Like openCart, this is gated on sign-in, but no caller uid is passed to the order history
   * screen.
   */
  private static void openOrderHistory(Message message) {
    if (!AuthManager.getInstance().isSignedIn(message.getActivity())) {
      ToastUtils.showToast(message.getActivity(), R.string.request_sign_in);
      return;
    }
    Intent intent = new Intent(message.getActivity(), AlradexOrderHistoryActivity.class);
    ActivityCompat.startActivity(message.getActivity(), intent, null);
  }

  /**
   * When signed out nothing happens at all, with no toast and no sign-in prompt.
   */
  private static void openProfile(Message message) {
    if (AuthManager.getInstance().isSignedIn(message.getActivity())) {
      Intent intent = new Intent(message.getActivity(), AlradexProfileActivity.class);
      intent.putExtras(buildProfileArgs(message));
      ActivityCompat.startActivity(message.getActivity(), intent, null);
    }
  }

  /**
   * The first argument chooses how the profile is found: null uses the signed-in account email, an
   * Integer becomes "__id", a String is taken as an email, and a Profile is sent as a Parcelable.
   * Any other type gives an empty bundle.
   */
  private static Bundle buildProfileArgs(Message message) {
    Object arg;
    Bundle bundle = new Bundle();
    arg = message.getArgumentAtIndex(0);
    AuthInfo info = AuthManager.getInstance().getAuth();
    if (arg == null) {
      bundle.putString("email", info.getAccount());
    } else if (arg instanceof Integer) {
      bundle.putInt("__id", ((int) arg));
    } else if (arg instanceof String) {
      bundle.putString("email", String.valueOf(arg));
    } else if (arg instanceof User) {
      User user = ((User) arg);
      // A User whose email matches the signed-in account is sent as the own-account email; any
      // other User is sent whole as a Parcelable.
      if (TextUtils.equals(info.getAccount(), user.getEmail())) {
        bundle.putString("email", info.getAccount());
      } else {
        bundle.putParcelable("user", user);
      }
    } else if (arg instanceof Profile) {
      bundle.putParcelable("profile", ((Profile) arg));
    }
    return bundle;
  }
}
