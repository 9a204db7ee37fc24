/*
 * Sends chat messages over Firebase Cloud Messaging to the first attendee passed in. newInstance
 * stores a conversation key and emails as arguments; once the activity exists, PushHelper looks up
 * the push token for the first email. A successful lookup stores the push users, enables input and
 * sending, and records the signed-in account as sender. Sending builds a RemoteMessage from the
 * key, the first user's token, the sender and the typed text, then clears the field. pushUserData
 * and senderAccount are written only in onResult and read by sendMessageTask.
 */
package com.alradex.android.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.service.push.PushHelper;
import com.alradex.android.service.push.PushUser;
import com.alradex.android.service.push.PushUserData;
import com.alradex.android.util.PushUtils;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.util.UUID;

public class AlradexConversationFragment extends Fragment
        implements View.OnClickListener, PushHelper.PushCallback {

    private View rootView;
    private ImageButton sendButton;
    private TextInputEditText inputField;

    private String conversationKey;
    private String senderAccount;
    private PushUserData pushUserData;

    public static AlradexConversationFragment newInstance(String conversationKey
            , String... emails) {
        AlradexConversationFragment fragment = new AlradexConversationFragment();
        Bundle args = new Bundle();
        args.putString("conversationKey", conversationKey);
        args.putStringArray("emails", emails);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        sendButton = rootView.findViewById(R.id.action_send);
        sendButton.setOnClickListener(this);
        // Input and send stay disabled until onResult reports a successful token lookup.
        sendButton.setEnabled(false);

        inputField = rootView.findViewById(R.id.input);
        inputField.setEnabled(false);

        return rootView;
    }

    /**
     * Passes whenever the "emails" key exists, even with a null value. A missing key is replaced
     * by a random UUID; it is not written back to the arguments, so each run generates a new one.
     */
    private boolean initArguments(Bundle arguments) {
        boolean good = arguments.containsKey("emails");
        if (good) {
            String tempConversationKey = arguments.getString("conversationKey");
            conversationKey = tempConversationKey == null
                    ? UUID.randomUUID().toString()
                    : tempConversationKey;
        }
        return good;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (initArguments(arguments)) {
            String emails[] = arguments.getStringArray("emails");
            if (emails != null && emails.length > 0) {
                AlradexLog.d("## email: %s", emails[0]);
                // Only the first email is looked up; the answer arrives in onResult.
                PushHelper.getToken(getContext(), emails[0], this);

                return;
            }
        }

        // Reached with no "emails" key or with a null or empty array; input stays disabled.
        SnackbarUtils.showSnackbar(rootView, "No attendees found.");
    }

    @Override
    public void onClick(View view) {
        sendMessageTask.run();
    }

    private final Runnable sendMessageTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing until a lookup has succeeded; only the first push user receives the
            // message, and senderAccount is still null if no one was signed in at that point.
            if (pushUserData != null) {
                PushUser[] users = pushUserData.getPushUsers();
                if (users != null && users.length > 0) {
                    String targetToken = users[0].getToken();
                    String messageBody = inputField.getText().toString();
                    RemoteMessage message = PushUtils.makeMessageToSend(getContext(), conversationKey, targetToken, senderAccount, messageBody);
                    FirebaseMessaging.getInstance().send(message);
                    inputField.setText(null);
                }
            }
        }
    };

    @Override
    public void onResult(int statusCode, String message, PushUserData pushUserData) {
        AlradexLog.d("## status: %s, message: %s", statusCode, message);
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // The send task reads these users; any other status disables input again and shows
                // the server message as a toast.
                this.pushUserData = pushUserData;
                sendButton.setEnabled(true);
                inputField.setEnabled(true);

                AuthInfo authInfo = AuthManager.getInstance().getAuth();
                if (authInfo != null) {
                    senderAccount = authInfo.getAccount();
                }
                break;

            default:
                sendButton.setEnabled(false);
                inputField.setEnabled(false);
                ToastUtils.showToast(getContext(), message);
                break;
        }
    }
}
