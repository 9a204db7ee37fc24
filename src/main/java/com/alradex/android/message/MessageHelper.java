/*
 * Entry points for sending messages: every send path ends by queuing on the shared dispatcher, and
 * acclimateMessage rewrites sign-in related message types and their button icons to match the
 * current sign-in state.
 */
package com.alradex.android.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.ui.ImageButtonBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.util.MessageUtils;

import java.util.List;

public class MessageHelper {

    public static void sendMessage(@NonNull UiBlock uiBlock) {
        sendMessage(uiBlock, null);
    }

    /**
     * extras를 설정해서 메시지를 보냄.
     * @param uiBlock block whose message is sent
     * @param bundle extras to attach, or null
     */
    public static void sendMessage(@NonNull UiBlock uiBlock, @Nullable Bundle bundle) {
        // When no message is found for the block, nothing is sent; a null bundle keeps whatever
        // extras the message already has.
        Message message = MessageUtils.getMessage(uiBlock);

        if (message != null) {
            if (bundle != null) {
                message.setExtras(bundle);
            }

            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            dispatcher.add(message);
        }
    }

    /**
     * Records the message in the registry kept for the activity's uid when one exists, then queues
     * it whether or not a registry was found.
     */
    public static void sendMessage(@NonNull Message message) {
        MessageManager manager = MessageManager.find(message.getActivity());
        if (manager != null) {
            //  INSTANCE에 메세지 넣어줌.
            manager.put(message);
        }

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.add(message);
    }
    /**
     * Adjust auth-related messages and their button icons according to the sign-in state of the user.
     * @param context relative context
     * @param messageList list of messages that are as cut-offs for the authentication.
     */
    public static void acclimateMessage(@NonNull Context context,
                                        @NonNull List<Message> messageList) {
        for (Message message : messageList) {
            int type = message.getType();
            switch (type) {
                // Toggle between sign-in and sign-out.
                case MessageType.SIGN_IN:
                case MessageType.SIGN_OUT:
                case MessageType.SHOW_PROFILE: {
                    // Checked once per message. SIGN_IN, SIGN_OUT and SHOW_PROFILE collapse to two
                    // results, SHOW_PROFILE when signed in and SIGN_IN otherwise, so no SIGN_OUT
                    // type remains after this pass.
                    boolean isSignedIn = AuthManager.getInstance().isSignedIn(context);

                    message.setType(isSignedIn ?
                            MessageType.SHOW_PROFILE :
                            MessageType.SIGN_IN);

                    UiBlock uiBlock = MessageUtils.getUiBlock(message);
                    if (uiBlock != null && uiBlock instanceof ImageButtonBlock) {
                        ImageButtonBlock buttonBlock = (ImageButtonBlock) uiBlock;

                        // The current color filter is read before the image changes and set again
                        // after, so the new icon keeps the button's tint.
                        ColorFilter filter = DrawableCompat.getColorFilter(buttonBlock.getDrawable());
                        buttonBlock.setImageResource(isSignedIn ?
                                R.drawable.ic_person_white : R.drawable.ic_lock_outline_white);
                        buttonBlock.setColorFilter(filter);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
