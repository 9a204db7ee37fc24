/*
 * Hosts the conversation screen. On first creation it builds an AlradexConversationFragment from
 * the intent's "conversationKey" and "email" extras and adds it to the container; after recreation
 * the fragment manager restores the existing one, so none is added. Missing extras reach the
 * fragment as null.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.os.Bundle;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;

public class AlradexConversationActivity extends AlradexBaseActivity {
    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_conversation;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        addConversationFragment(savedInstanceState);
    }

    /**
     * Wraps the one email in a one-element array; without the extra the result is null.
     */
    private String[] getEmailsExtra() {
        String[] result = null;

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("email")) {
            String email = intent.getStringExtra("email");
            AlradexLog.d("## email: %s", email);
            result = new String[] {email};
        }
        return result;
    }

    private String getConversationKeyExtra() {
        String conversationKey = null;

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("conversationKey")) {
            conversationKey = intent.getStringExtra("conversationKey");
        }
        return conversationKey;
    }

    private void addConversationFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            AlradexConversationFragment fragment = AlradexConversationFragment.newInstance(getConversationKeyExtra(), getEmailsExtra());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }
}
