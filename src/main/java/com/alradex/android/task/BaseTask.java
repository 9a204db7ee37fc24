/*
 * Base for AsyncTasks that report their start and end to an optional TaskListener and that may
 * block their background thread on a separate job thread. Listener calls are skipped whenever the
 * context is an Activity that is finishing. A subclass calls launchAndWaitJob from doInBackground,
 * and the job calls notifyFinishJob when it is done, which releases the waiting thread.
 */
package com.alradex.android.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseTask extends AsyncTask<Object, Object, Object> {

    public interface TaskListener {

        void onBeginRequest(BaseTask task);

        void onEndRequest(BaseTask task, Object result);
    }

    private TaskListener listener;

    private final Lock lock = new ReentrantLock();

    private final Condition jobFinished = lock.newCondition();

    protected final Context mContext;

    public BaseTask(@NonNull Context context, @Nullable TaskListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    public abstract BaseTask getTask();

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    private boolean isActivityFinishing() {
        return mContext instanceof Activity && ((Activity) mContext).isFinishing();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isActivityFinishing()) {
            return;
        }

        if (listener != null) {
            listener.onBeginRequest(this);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (isActivityFinishing()) {
            return;
        }

        if (listener != null) {
            listener.onEndRequest(this, result);
        }
    }

    @Override
    protected void onCancelled() {
        if (isActivityFinishing()) {
            return;
        }

        if (listener != null) {
            // A cancelled task reports the Boolean false as its result.
            listener.onEndRequest(this, false);
        }
    }

    /**
     * The lock is held while the thread starts, and await releases it only once waiting begins, so
     * a notifyFinishJob from the job blocks until this thread waits and its signal cannot be lost.
     * An interrupt is logged, and the method returns without waiting for the job.
     */
    protected void launchAndWaitJob(Runnable job) {
        lock.lock();
        try {
            new Thread(job, String.format("BaseTask <%s>", getClass().getName())).start();

            jobFinished.await();
        } catch (InterruptedException e) {
            AlradexLog.e(e, "job interrupted.");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wakes the waiting launchAndWaitJob caller; a signal with no waiter has no effect, so
     * repeated calls do nothing more.
     */
    protected void notifyFinishJob() {
        lock.lock();
        try {
            jobFinished.signal();
        } catch (IllegalMonitorStateException e) {
            AlradexLog.e(e, "cannot find any waiter for the condition jobFinished.");
        } finally {
            lock.unlock();
        }
    }
}
