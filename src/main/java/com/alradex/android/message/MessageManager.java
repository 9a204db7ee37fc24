/*
 * Keeps one message registry per owner uid, for activities and fragments alike, in a process-wide
 * map guarded by synchronizing on that map. Owners register with setActivity or setFragment, which
 * return the registry already stored for the uid or create one, and unregister with the matching
 * unset call, which also empties it; find looks one up. Each registry maps message ids to messages
 * in a Hashtable, so its single operations are synchronized.
 */
package com.alradex.android.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBaseFragment;
import com.alradex.android.block.ui.UiBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class MessageManager {

    private static final Map<String, MessageManager> managers = new HashMap<>();

    /**
     * Creates a registry for any activity uid; only setFragment refuses an empty one.
     */
    public static MessageManager setActivity(@NonNull AlradexBaseActivity activity) {
        synchronized (managers) {
            final String uid = activity.getUid();
            MessageManager manager;

            if (managers.containsKey(uid))
                manager = managers.get(uid);
            else {
                manager = new MessageManager(uid);
                managers.put(uid, manager);
            }

            return manager;
        }
    }

    /**
     * The entry is removed under the lock but cleared after the lock is released; anyone still
     * holding the returned registry sees it empty.
     */
    public static MessageManager unsetActivity(@NonNull AlradexBaseActivity activity) {
        MessageManager manager;

        synchronized (managers) {
            manager = managers.remove(activity.getUid());
        }

        if (manager != null) {
            manager.clear();
        }

        return manager;
    }

    /**
     * A fragment with a null or empty uid gets null unless a registry is already stored under that
     * uid.
     */
    public static MessageManager setFragment(@NonNull AlradexBaseFragment fragment) {
        synchronized (managers) {
            final String uid = fragment.getUid();
            MessageManager manager;

            if (managers.containsKey(uid))
                manager = managers.get(uid);
            else if (!TextUtils.isEmpty(uid)) {
                manager = new MessageManager(uid);
                managers.put(uid, manager);
            } else
                return null;

            return manager;
        }
    }

    public static MessageManager unsetFragment(@NonNull AlradexBaseFragment fragment) {
        MessageManager manager;

        synchronized (managers) {
            manager = managers.remove(fragment.getUid());
        }

        if (manager != null) {
            manager.clear();
        }

        return manager;
    }

    public static MessageManager find(@NonNull AlradexBaseActivity activity) {
        return find(activity.getUid());
    }

    public static MessageManager find(@NonNull AlradexBaseFragment fragment) {
        return find(fragment.getUid());
    }

    /**
     * A null or empty uid returns null without touching the map.
     */
    public static MessageManager find(@NonNull String uid) {
        if (TextUtils.isEmpty(uid)) return null;

        synchronized (managers) {
            return managers.get(uid);
        }
    }

    private final String ownerUid;
    private final Map<String, Message> messages;

    private MessageManager(@NonNull String ownerUid) {
        this.messages = new Hashtable<>();
        this.ownerUid = ownerUid;
    }

    @NonNull
    public String getOwnerUid() {
        return ownerUid;
    }

    /**
     * Scans the values instead of looking up the key and returns the first message with a matching
     * id; put always keys a message by that same id.
     */
    public Message get(@NonNull String messageId) {

        Collection<Message> values = messages.values();

        for (Message value : values) {
            if (TextUtils.equals(value.getId(), messageId))
                return value;
        }

        return null;
    }

    /**
     * Returns the first message whose block id equals the block's id; TextUtils.equals treats two
     * nulls as equal, so a block without an id matches a message without one. With several
     * matches, the one returned depends on Hashtable iteration order.
     */
    public Message findByUiBlock(@NonNull UiBlock uiBlock) {
        Collection<Message> values = messages.values();

        for (Message value : values) {
            if (TextUtils.equals(value.getUiBlockId(), uiBlock.getBlockId()))
                return value;
        }

        return null;
    }

    /**
     * A snapshot copy; changing the list does not change the registry.
     */
    public List<Message> getMessageList() {
        return new ArrayList<>(messages.values());
    }

    /**
     * A message whose id is already present replaces the stored one, which is returned; otherwise
     * null.
     */
    public Message put(@NonNull Message message) {
        if (AlradexLog.DEBUG) AlradexLog.d("put %s", message);

        return messages.put(message.getId(), message);
    }

    public void put(@NonNull List<Message> messageList) {
        if (AlradexLog.DEBUG) AlradexLog.d("put %s", messageList);

        for (Message message : messageList) {
            messages.put(message.getId(), message);
        }
    }

    /**
     * Returns the removed message, or null when no entry has that id.
     */
    public Message remove(@NonNull String messageId) {
        Message message = null;
        if (messages.containsKey(messageId)) {
            message = messages.remove(messageId);
            if (AlradexLog.DEBUG) AlradexLog.d("removed %s", message);
        } else
            if (AlradexLog.DEBUG) AlradexLog.d("no messages removed by id %s", messageId);
        return message;
    }

    public Message remove(@NonNull Message message) {
        return remove(message.getId());
    }

    public void clear() {
        messages.clear();

        if (AlradexLog.DEBUG)
            AlradexLog.d("<MessageMap len=%d>", messages.size());
    }

    @Override
    public String toString() {
        return getClass().getName()
                + " <mOwnerUid=" + ownerUid
                + ", mMessageMap=" + messages
                + ">";
    }
}
