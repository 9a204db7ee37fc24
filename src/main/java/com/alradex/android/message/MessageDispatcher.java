/*
 * Runs one background thread that takes queued messages in priority order and routes each one. add
 * stamps a rising sequence number before queuing, so equal priorities leave in arrival order; run
 * blocks on the queue, resolves a target block and either calls it on this thread or posts a
 * MessageHandler to the activity's UI thread.
 */
package com.alradex.android.message;

import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.ui.UiBlock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 대상 UiBlock을 id로 찾아 메시지를 전달하고, 없으면 액티비티의 UI 스레드에서 처리한다.
 */

public class MessageDispatcher extends Thread {

    private final BlockingQueue<Message> queue = new PriorityBlockingQueue<>();
    private static MessageDispatcher instance;
    private AtomicInteger sequenceCounter = new AtomicInteger();

    private volatile boolean quitting = false;

    /**
     * Creates and starts the thread on the first call only; the class lock makes concurrent first
     * calls share one instance.
     */
    public synchronized static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
            instance.start();
        }
        return instance;
    }

    private MessageDispatcher() {

    }

    public void add(@NonNull Message message) {
        if (AlradexLog.DEBUG) AlradexLog.d(message.toString());
        message.setSequence(nextSequenceNumber());
        queue.add(message);
    }

    public int nextSequenceNumber() {
        return sequenceCounter.incrementAndGet();
    }

    /**
     * The flag is set before the interrupt so that run, woken out of take, sees it and returns; an
     * interrupt without the flag only restarts the wait.
     */
    public void quit() {
        quitting = true;
        interrupt();
    }

    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {

            Message message;

            try {
                message = queue.take();
                if (AlradexLog.DEBUG) AlradexLog.d("took a message: %s", message);
            } catch (InterruptedException e) {
                if (AlradexLog.DEBUG) AlradexLog.e(e, "MessageDispatcher just got interrupted.");
                if (quitting)
                    return;
                continue;
            }

            // A block held by the message is used first; otherwise it is looked up through the
            // target uid's manager and the block id, and a missing manager or empty id leaves it
            // null.
            UiBlock uiBlock = message.getUiBlock();

            if (uiBlock == null) {
                BlockManager manager = BlockManager.find(message.getTargetUid());
                String uiBlockId;

                if (manager != null
                        && !TextUtils.isEmpty((uiBlockId = message.getUiBlockId())))
                    uiBlock = manager.getUiBlock(uiBlockId);
            }

            // Blocks are called directly on this background thread; only the fallback goes to the
            // UI thread, and it is dropped while the activity is finishing.
            if (uiBlock != null) {
                uiBlock.handleMessage(message);
            } else {
                AlradexBaseActivity activity = message.getActivity();

                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new MessageHandler(message));
                }
            }
        }
    }
}
