/*
 * Holds one request from a UI element to its handler: an id, the owning activity, a target uid, an
 * optional block or block id, an integer type, positional arguments, a priority, extras, listeners
 * and an optional chained next message. Messages come from the public constructor or from the
 * nested Builder, which collects the same fields and passes them to that constructor in build().
 * compareTo puts higher priorities first and, within one priority, smaller sequence numbers first,
 * which is the order a priority queue releases them in. Only the id, type, next message, arguments
 * and priority are written to a Parcel.
 */
package com.alradex.android.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBaseActivity.OnActivityResultListener;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.ui.UiBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class Message implements Parcelable, Comparable<Message> {

    public static int INVALID_MESSAGE_ID = -1;
    /**
     * Shared source of generated ids, used by both the constructor and Builder's two-argument
     * constructor, so generated ids stay distinct within the process: the first is "t_m0x1", the
     * next "t_m0x2".
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    /**
     * Both createFromParcel variants go through the Parcel constructor and ignore the supplied
     * loader; nested messages and arguments are read with this class's own loader.
     */
    public static final Creator<Message> CREATOR = new ClassLoaderCreator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message createFromParcel(Parcel source, ClassLoader loader) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Set once in a constructor and never empty after the public one runs; MessageManager stores
     * the message under this value.
     */
    private String id;
    /**
     * Needed by setActivityResultListener and used by the dispatcher to reach the UI thread when
     * no block handles the message.
     */
    private AlradexBaseActivity activity;
    private String targetUid;

    /**
     * Either the block or its id can name the target; the dispatcher uses the block when present
     * and resolves the id only when the block is null.
     */
    private String uiBlockId;
    private UiBlock uiBlock;
    /**
     * Integer kind of request, matched against MessageType constants, for example by
     * MessageHelper.acclimateMessage.
     */
    private int type;
    private ArrayList<Object> arguments;
    private Priority priority;
    /**
     * Assigned by the dispatcher when the message is queued and 0 until then; it breaks ties
     * between equal priorities in compareTo.
     */
    private int sequence;
    private Bundle extras;
    private StateListener listener;
    private OnActivityResultListener activityResultListener;
    // message에 message가 담겨있는 형태.
    private Message nextMessage;

    /**
     * Declaration order matters: compareTo subtracts ordinals, so IMMEDIATE (3) is released before
     * HIGH, NORMAL and LOW, and reordering or inserting constants changes dispatch order.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /**
     * Receives a state if a message is handled.
     */
    public interface StateListener {
        /**
         * @param message handled message.
         */
        void onHandled(Message message);
    }

    /**
     * Starts with NORMAL priority and a fresh list holding the varargs in order; a null or empty
     * id gets a generated one, and null or empty args give an empty list.
     */
    public Message(@Nullable String id, @NonNull AlradexBaseActivity activity,
                   @NonNull String targetUid, @Nullable String uiBlockId,
                   @Nullable UiBlock uiBlock, int type, @Nullable Message nextMessage,
                   Object... args) {
        this.activity = activity;
        this.id = (TextUtils.isEmpty(id)) ? String.format(Locale.getDefault(), "t_m0x%d",
                idCounter.incrementAndGet()) : id;
        this.targetUid = targetUid;
        this.uiBlockId = uiBlockId;
        this.type = type;
        this.nextMessage = nextMessage;
        this.arguments = new ArrayList<>();
        if (args != null && args.length > 0) {
            this.arguments.addAll(Arrays.asList(args));
        }
        this.priority = Priority.NORMAL;

        // A block whose manager reports an activity must report this same activity, or
        // IllegalArgumentException is thrown; a block with no manager, or a manager with no
        // activity, is accepted. setUiBlock does not repeat this check.
        if (uiBlock != null) {
            BlockManager manager = uiBlock.getBlockManager();
            if (manager != null && manager.getActivity() != null &&
                    !manager.getActivity().equals(this.activity)) {
                throw new IllegalArgumentException("uiBlock MUST belong to mActivity.");
            }
        }

        this.uiBlock = uiBlock;
    }

    /**
     * Reads in the same order writeToParcel writes; activity, target uid, block fields, extras and
     * listeners stay null and sequence stays 0 on a copy built here.
     */
    public Message(Parcel parcel) {
        this.id = parcel.readString();
        this.type = parcel.readInt();
        this.nextMessage = parcel.readParcelable(Message.class.getClassLoader());
        this.arguments = parcel.readArrayList(Message.class.getClassLoader());
        this.priority = (Priority) parcel.readSerializable();
    }

    /**
     * Field order must match the Parcel constructor: id, type, next message, arguments, priority.
     * The next message is written recursively, so a whole chain goes into this parcel, and every
     * argument must be a type Parcel.writeList can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeParcelable(nextMessage, flags);
        dest.writeList(arguments);
        dest.writeSerializable(priority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public AlradexBaseActivity getActivity() {
        return activity;
    }

    public void setActivity(AlradexBaseActivity activity) {
        this.activity = activity;
    }

    @NonNull
    public String getTargetUid() {
        return targetUid;
    }

    public void setTargetUid(String uid) { targetUid = uid; }

    @Nullable
    public String getUiBlockId() {
        return uiBlockId;
    }

    public void setUiBlockId(String uiBlockId) { this.uiBlockId = uiBlockId; }

    @Nullable
    public UiBlock getUiBlock() {
        return uiBlock;
    }

    public void setUiBlock(UiBlock uiBlock) {
        this.uiBlock = uiBlock;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Nullable
    public Message getNextMessage() {
        return nextMessage;
    }

    public void setNextMessage(Message message) {
        nextMessage = message;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove entries change this
     * message's arguments.
     */
    @NonNull
    public final List<Object> getArgumentList() {
        return arguments;
    }

    /**
     * Any index outside 0 to size minus one, negatives included, is logged and answered with null,
     * so a null result looks the same as a stored null argument.
     */
    @Nullable
    public final Object getArgumentAtIndex(int index) {
        Object argument = null;

        try {
            argument = arguments.get(index);
        } catch (IndexOutOfBoundsException e) {
            AlradexLog.e(e.getMessage());
        }

        return argument;
    }

    @NonNull
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(@NonNull Priority priority) {
        this.priority = priority;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * A negative result means this message goes first. Different priorities compare by reversed
     * ordinal: this IMMEDIATE (3) against another LOW (0) gives 0 - 3 = -3, so IMMEDIATE leads.
     * Equal priorities compare by sequence: 5 against 7 gives -2, so the earlier-queued message
     * leads, keeping first-in first-out order inside a priority.
     */
    @Override
    public int compareTo(@NonNull Message another) {
        Priority left = this.getPriority();
        Priority right = another.getPriority();

        return left == right ?
                this.sequence - another.getSequence() : right.ordinal() - left.ordinal();
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Nullable
    public Bundle getExtras() {
        return extras;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no state listener has been set.
     */
    public void notifyHandled() {
        if (listener != null) {
            listener.onHandled(this);
        }
    }

    /**
     * Besides storing the listener, registers it on the activity at once, so the activity must
     * already be set when this is called.
     */
    public void setActivityResultListener(OnActivityResultListener listener) {
        this.activityResultListener = listener;
        activity.setOnActivityResultListener(listener);
    }

    public OnActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    /**
     * Collects message fields through chained setters and creates the Message in build(). The
     * two-argument constructor takes a generated id from the shared counter; the no-argument one
     * leaves id, activity and target uid null, so the Message constructor generates the id
     * instead.
     */
    public static class Builder implements com.alradex.android.Builder<Message> {

        private final String id;
        private final AlradexBaseActivity activity;
        private final String targetUid;

        private String uiBlockId;
        private UiBlock uiBlock;
        private int type;
        private List<Object> arguments;
        private Priority priority;
        private Bundle extras;
        private Message nextMessage;
        private OnActivityResultListener activityListener;
        private StateListener listener;

        private Object[] argumentArray;

        public Builder(@NonNull AlradexBaseActivity activity, @NonNull String targetUid) {
            this(String.format(Locale.getDefault(), "t_m0x%d", idCounter.incrementAndGet()),
                    activity, targetUid);
        }

        public Builder(@NonNull String id, @NonNull AlradexBaseActivity activity,
                       @NonNull String targetUid) {
            this.id = id;
            this.activity = activity;
            this.targetUid = targetUid;
            this.arguments = new ArrayList<>();
        }

        public Builder() {
            this.id = null;
            this.activity = null;
            this.targetUid = null;
            this.arguments = new ArrayList<>();
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder uiBlockId(String id) {
            this.uiBlockId = id;
            return this;
        }

        public Builder uiBlock(UiBlock uiBlock) {
            this.uiBlock = uiBlock;
            return this;
        }

        public Builder nextMessage(Message message) {
            this.nextMessage = message;
            return this;
        }

        /**
         * Replaces whatever arguments were collected so far with the array's elements, in order.
         */
        public Builder arguments(Object[] params) {
            arguments.clear();
            return addArguments(Arrays.asList(params));
        }

        public Builder arguments(Collection<?> params) {
            arguments.clear();
            return addArguments(params);
        }

        /**
         * A null argument is skipped here, whereas addArguments copies any null elements of a
         * collection as they are.
         */
        public Builder addArgument(Object params) {
            if (params != null) {
                arguments.add(params);
            }
            return this;
        }

        /**
         * A null or empty collection leaves the collected arguments unchanged.
         */
        public Builder addArguments(Collection<?> params) {
            if (params != null && !params.isEmpty()) {
                arguments.addAll(params);
            }
            return this;
        }

        public Builder extras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder listener(StateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder activityListener(OnActivityResultListener listener) {
            this.activityListener = listener;
            return this;
        }

        /**
         * Logs the builder state, then hands the collected arguments to the Message constructor as
         * an array, so its defaults and block check still apply. Extras and the state listener are
         * set even when null; the activity-result listener only when present, because setting it
         * also registers it on the activity.
         */
        @Override
        public Message build() {
            AlradexLog.d("## %s", toString());
            Message message = new Message(id, activity, targetUid, uiBlockId, uiBlock, type,
                    nextMessage, arguments.toArray(new Object[arguments.size()]));
            message.setExtras(extras);
            message.setListener(listener);
            // Overrides the constructor's NORMAL only when priority() was called.
            if (priority != null) {
                message.setPriority(priority);
            }
            if (activityListener != null) {
                message.setActivityResultListener(activityListener);
            }

            return message;
        }

        /**
         * Text for the debug line logged at the start of build().
         */
        @Override
        public String toString() {
            return String.format("mId=%s," +
                            "mActivity=%s," +
                            "mTargetUid=%s," +
                            "mUiBlockId=%s," +
                            "mUiBlock=%s," +
                            "mType=%s," +
                            "mNextMessage=%s," +
                            "mArgs=%s",
                    id,
                    activity,
                    targetUid,
                    uiBlockId,
                    uiBlock,
                    type,
                    nextMessage,
                    arguments);
        }
    }

    /**
     * Each call also writes the same text to the Android info log under a fixed tag, so every
     * string conversion, including the dispatcher's debug logging and a builder log line that
     * embeds this message as next message, adds an info entry.
     */
    @Override
    public String toString() {
        String str = getClass().getName()
                + " <mActivity=" + activity
                + ", mTargetUid=" + targetUid
                + ", mId=" + id
                + ", mUiBlockId=" + uiBlockId
                + ", mUiBlock=" + (uiBlock != null ? uiBlock.getSimpleInfo() : "null")
                + ", mType(name)=" + type
                + "(" + MessageType.getSimpleNameByType(type) + ")"
                + ", mArgs=" + arguments
                + ", mNextMessage=" + nextMessage
                + ", mPriority=" + priority
                + ">";
        Log.i("testerBlockchainTest", "message.toString() : " + str);
        return getClass().getName()
                + " <mActivity=" + activity
                + ", mTargetUid=" + targetUid
                + ", mId=" + id
                + ", mUiBlockId=" + uiBlockId
                + ", mUiBlock=" + (uiBlock != null ? uiBlock.getSimpleInfo() : "null")
                + ", mType(name)=" + type
                + "(" + MessageType.getSimpleNameByType(type) + ")"
                + ", mArgs=" + arguments
                + ", mNextMessage=" + nextMessage
                + ", mPriority=" + priority
                + ">";
    }
}
