/*
 * Decides whether the signed-in user may write a message, and maps between messages and the UI
 * blocks they target. Both permission checks apply one rule: NOT_ALLOWED and PUBLIC give false,
 * MEMBER requires sign-in, and any other level passes only when the user's groups from AuthManager
 * overlap the writable groups. isPermittedMessage reads the level and the groups from the
 * message's arguments through getWritePermission and getWritableGroups. The block lookups go
 * through BlockManager and MessageManager instances found by uid.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.constants.AuthenticationConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class MessageUtils {
    public static boolean checkWriteMessagePermission(@NonNull Context context, int writePermission,
            @Nullable String[] writableGroups) {
        // Both of these levels return false before any auth lookup takes place.
        if (writePermission == AuthenticationConstants.Permission.Write.NOT_ALLOWED ||
                writePermission == AuthenticationConstants.Permission.Write.PUBLIC) {
            return false;
        }

        final AuthManager auth = AuthManager.getInstance();
        final AuthInfo info = auth.getAuth();
        final boolean isSignIn = auth.isSignedIn(context);
        boolean result = false;

        if (writePermission == AuthenticationConstants.Permission.Write.MEMBER) {
            result = isSignIn;
        } else if (! ArrayUtils.isEmpty(writableGroups)) {
            String[] writerGroups = null;
            if (info != null) {
                writerGroups = info.getGroups();
            }

            // When there is no AuthInfo or it has no groups, groupSet stays empty, so the
            // intersection below is empty and the result is false.
            Set<String> groupSet = new HashSet<>();
            if (! ArrayUtils.isEmpty(writerGroups)) {
                Collections.addAll(groupSet, writerGroups);
            }

            Set<String> writableGroupSet = new HashSet<>();
            Collections.addAll(writableGroupSet, writableGroups);
            // retainAll keeps only the writable groups the user also belongs to; writable {a,b}
            // and user {b,c} leave {b}, so the result is true.
            writableGroupSet.retainAll(groupSet);

            result = ! writableGroupSet.isEmpty();
        }

        return result;
    }

    public static boolean isPermittedMessage(Message message) {

        if (message == null) {
            return false;
        }

        // The write level comes from argument 2 of the message, and the writable groups come from
        // argument 3 onward.
        final int writePermission = MessageUtils.getWritePermission(message);
        if (writePermission == AuthenticationConstants.Permission.Write.NOT_ALLOWED ||
                writePermission == AuthenticationConstants.Permission.Write.PUBLIC) {
            return false;
        }

        final AuthManager auth = AuthManager.getInstance();
        final AuthInfo info = auth.getAuth();
        // Sign-in is checked with the message's activity serving as the Context.
        final boolean isSignIn = auth.isSignedIn(message.getActivity());
        boolean result = false;

        if (writePermission == AuthenticationConstants.Permission.Write.MEMBER) {
            result = isSignIn;
        } else {
            String[] writableGroup = MessageUtils.getWritableGroups(message);
            if (! ArrayUtils.isEmpty(writableGroup)) {
                String[] writerGroups = null;
                if (info != null) {
                    writerGroups = info.getGroups();
                }

                Set<String> groupSet = new HashSet<>();
                if (! ArrayUtils.isEmpty(writerGroups)) {
                    Collections.addAll(groupSet, writerGroups);
                }

                Set<String> writableGroupSet = new HashSet<>();
                Collections.addAll(writableGroupSet, writableGroup);
                writableGroupSet.retainAll(groupSet);

                result = ! writableGroupSet.isEmpty();
            }
        }

        return result;
    }

    public static int getWritePermission(Message message) {
        // MEMBER is returned when the message is null or argument 2 is not an Integer.
        int result = AuthenticationConstants.Permission.Write.MEMBER;

        if (message != null) {
            Object o = message.getArgumentAtIndex(2);
            if (o instanceof Integer) {
                // Clamps the value into the range from NOT_ALLOWED to GROUPS, so a value above
                // GROUPS becomes GROUPS and one below NOT_ALLOWED becomes NOT_ALLOWED.
                result = Math.min(AuthenticationConstants.Permission.Write.GROUPS,
                        Math.max(AuthenticationConstants.Permission.Write.NOT_ALLOWED, ((Integer) o).intValue()));
            }
        }

        return result;
    }

    public static String[] getWritableGroups(Message message) {
        String[] result = null;

        if (message != null) {
            int msgSize = message.getArgumentList().size();
            // Fewer than four arguments give null; a list of size 5 yields its entries at indexes
            // 3 and 4. Any of those entries that is not a String makes toArray throw
            // ArrayStoreException.
            if (msgSize > 3) {
                List writableGroup = message.getArgumentList().subList(3, msgSize);
                result = (String[]) writableGroup.toArray(new String[msgSize - 3]);
            }
        }

        return result;
    }

    /** Resolves the argument at the given index either as a UiBlock or as a ui block id. */
    @Nullable
    public static UiBlock findUiBlockFromMessageArgumentAtIndex(@NonNull Message msg, int argIndex) {
        UiBlock result = null;

        // The argument may already be a UiBlock or may be a block id String. Any other type, or an
        // id with no BlockManager for the target uid, gives null, and an out-of-range argIndex
        // makes get throw.
        Object arg = msg.getArgumentList().get(argIndex);
        if (arg instanceof UiBlock) {
            result = (UiBlock) arg;
        } else if (arg instanceof String) {
            BlockManager blockManager = BlockManager.find(msg.getTargetUid());
            if (blockManager != null) {
                result = blockManager.getUiBlock((String) arg);
            }
        }

        return result;
    }

    @Nullable
    public static Message getMessage(@NonNull UiBlock uiBlock) {
        Message result = null;

        // Walks from the block to its owner's MessageManager and asks it for the message holding
        // this block; a missing manager or an empty owner uid gives null.
        BlockManager blockManager = uiBlock.getBlockManager();
        if (blockManager != null) {
            String ownerUid = blockManager.getOwnerUid();
            if (! TextUtils.isEmpty(ownerUid)) {
                final MessageManager messageManager = MessageManager.find(ownerUid);
                if (messageManager != null) {
                    result = messageManager.findByUiBlock(uiBlock);
                }
            }
        }

        return result;
    }

    public static UiBlock getUiBlock(@NonNull Message message) {
        UiBlock result = null;

        // Resolves the message's ui block id in the BlockManager of its target uid, returning null
        // when either one is missing.
        BlockManager blockManager = BlockManager.find(message.getTargetUid());
        if (blockManager != null && ! TextUtils.isEmpty(message.getUiBlockId())) {
            result = blockManager.getUiBlock(message.getUiBlockId());
        }

        return result;
    }
}
