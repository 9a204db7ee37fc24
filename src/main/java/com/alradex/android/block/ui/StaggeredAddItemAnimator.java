/*
 * Replaces the add animation of DefaultItemAnimator with a staggered fade-and-slide, while the
 * superclass still runs removes, moves and changes. animateAdd hides each new view and queues it.
 * runPendingAnimations turns that queue into a batch and posts it to start after the pass's
 * removal, move and change time plus staggerDelay. Each batch item then slides in from
 * slideDistance along the block's scroll axis, starting later the further it sits from the first
 * visible position. isRunning and endAnimations also count queued batches and running adds, so the
 * finished dispatch waits for them.
 */
package com.alradex.android.block.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.alradex.android.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

class StaggeredAddItemAnimator extends DefaultItemAnimator {
    private Context context;
    private float slideDistance;
    private RecyclerBlock block;

    StaggeredAddItemAnimator(Context context, RecyclerBlock block) {
        this.context = context;
        this.block = block;
        // 6% of screen height in pixels, e.g. 120 px on a 2000 px tall screen; each added view
        // starts offset by this much.
        this.slideDistance = DeviceUtils.screenHeightInPixels(context) * 0.06f;

        // The remove duration also feeds the delay that runPendingAnimations computes for passes
        // with removals.
        setAddDuration(300);
        setRemoveDuration(300);
    }

    void setStaggerDelay(long staggerDelay) {
        this.staggerDelay = staggerDelay;
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning true lets change animations keep the same ViewHolder rather than needing a
        // separate one for the new content.
        return true;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        // Resets the view's animator first, so a leftover animation does not run against the
        // delayed add.
        prepareForAdd(holder);
        // Kept invisible until its batch runs, since the add starts only after a posted delay.
        holder.itemView.setAlpha(0);
        pendingAdds.add(holder);
        // Returning true makes RecyclerView call runPendingAnimations.
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // The removal, move and change lists only record whether such animations happened in the
        // current pass; runPendingAnimations reads and then clears them.
        pendingRemovals.add(holder);
        return super.animateRemove(holder);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        pendingMoves.add(holder);
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        pendingChanges.add(oldHolder);
        return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
    }

    private void prepareForAdd(RecyclerView.ViewHolder holder) {
        // Lazily obtain the default animator interpolator.
        if (sInterpolator == null) {
            // Interpolator taken from a fresh ValueAnimator and cached in a static field that
            // every instance shares.
            sInterpolator = new ValueAnimator().getInterpolator();
        }

        holder.itemView.animate().setInterpolator(sInterpolator);

        // Ends any animation still running on this holder, including an earlier add, before it is
        // queued again.
        endAnimation(holder);
    }

    @Override
    public void onRemoveFinished(RecyclerView.ViewHolder item) {
        pendingRemovals.remove(item);
    }

    @Override
    public void onMoveFinished(RecyclerView.ViewHolder item) {
        pendingMoves.remove(item);
    }

    @Override
    public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
        pendingChanges.remove(item);
    }

    static private TimeInterpolator sInterpolator;
    /**
     * Batches whose posted runnable has not yet started their items; a batch leaves this list when
     * the runnable runs or endAnimations empties it.
     */
    private ArrayList<ArrayList<RecyclerView.ViewHolder>> addBatches = new ArrayList<>();
    /**
     * Holders whose add animation has started and has not yet ended or been cancelled.
     */
    private ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingMoves = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingChanges = new ArrayList<>();
    /**
     * Milliseconds per stagger step; one step is also added before each batch begins.
     */
    private long staggerDelay = 80L;

    @Override
    public void runPendingAnimations() {
        // Captured before the clear below, so the delay computation still knows which kinds of
        // animation super is about to run.
        boolean removals = !pendingRemovals.isEmpty();
        boolean moves = !pendingMoves.isEmpty();
        boolean changes = !pendingChanges.isEmpty();

        pendingRemovals.clear();
        pendingMoves.clear();
        pendingChanges.clear();

        // Super starts its own removals, moves and changes here; adds were never handed to it, so
        // it has none to run.
        super.runPendingAnimations();

        if (!pendingAdds.isEmpty()) {
            // Copied so that later animateAdd calls fill a fresh pendingAdds without touching this
            // batch.
            final ArrayList<RecyclerView.ViewHolder> batch = new ArrayList<>();
            batch.addAll(pendingAdds);
            addBatches.add(batch);
            pendingAdds.clear();

            Runnable adder = new Runnable() {
                public void run() {
                    for (RecyclerView.ViewHolder holder : batch) {
                        animateAddItem(holder);
                    }
                    // If endAnimations has already finished this batch, the loop above finds it
                    // empty and does nothing.
                    batch.clear();
                    addBatches.remove(batch);
                }
            };
            if (removals || moves || changes) {
                long removeDuration = removals ? getRemoveDuration() : 0;
                long moveDuration = moves ? getMoveDuration() : 0;
                long changeDuration = changes ? getChangeDuration() : 0;
                // Waits for removals, then the longer of moves and changes, then one stagger step.
                // E.g. a pass with removals only and the 300 ms remove duration gives 300 + 0 + 80
                // = 380 ms.
                long totalDelay = removeDuration
                        + Math.max(moveDuration, changeDuration)
                        + staggerDelay;
                ViewCompat.postOnAnimationDelayed(batch.get(0).itemView, adder, totalDelay);
            } else {
                ViewCompat.postOnAnimationDelayed(batch.get(0).itemView, adder, staggerDelay);
            }
        }
    }

    private void animateAddItem(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        addAnimations.add(holder);

        view.setAlpha(0f);
        // Slides along Y for vertical blocks and along X otherwise, in both cases from
        // +slideDistance back to 0.
        if (block.orientation == RecyclerBlock.VERTICAL) {
            view.setTranslationY(slideDistance);
            animator.translationY(0);
        } else {
            view.setTranslationX(slideDistance);
            animator.translationX(0);
        }
        animator.alpha(1)
                .setDuration(getAddDuration())
                .setStartDelay(computeStartDelay(holder))
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        // Restores the final state so a cancelled add does not leave the item
                        // invisible or offset.
                        view.setAlpha(1f);
                        view.setTranslationY(0);
                        view.setTranslationX(0);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // ViewCompat.animate returns an animator tied to the view, so the listener
                        // is cleared to keep it from firing on that view's later animations.
                        animator.setListener(null);
                        dispatchAddFinished(holder);
                        addAnimations.remove(holder);
                        // Reports all animations finished only when no superclass, queued or
                        // running add work remains.
                        dispatchFinishedIfIdle();
                    }
                }).start();
    }

    private void dispatchFinishedIfIdle() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public boolean isRunning() {
        // Also counts queued adds, posted batches and running adds, so the animator is not treated
        // as idle during the stagger delay.
        return super.isRunning() || !pendingAdds.isEmpty() || !addBatches.isEmpty()
                || !addAnimations.isEmpty();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // Dropped here so that an ended add no longer keeps isRunning true.
        addAnimations.remove(item);
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Walks batches and items from the end because items and emptied batches are removed
        // inside the loops. Each skipped item jumps to full alpha and zero Y translation and is
        // reported finished.
        for (int i = addBatches.size() - 1; i >= 0; i--) {
            ArrayList<RecyclerView.ViewHolder> batch = addBatches.get(i);
            for (int j = batch.size() - 1; j >= 0; j--) {
                RecyclerView.ViewHolder item = batch.get(j);
                View view = item.itemView;
                view.setAlpha(1);
                view.setTranslationY(0);
                dispatchAddFinished(item);
                batch.remove(j);
                if (batch.isEmpty()) {
                    addBatches.remove(batch);
                }
            }
        }
        // Adds already animating are cancelled, and their cancel listener restores the view.
        cancelAnimations(addAnimations);

        super.endAnimations();
    }

    void cancelAnimations(List<RecyclerView.ViewHolder> holders) {
        int count = holders.size();
        // Walks backward, so if a cancel callback removes its holder from the list, the indices
        // not yet visited stay valid.
        for (int i = count - 1; i >= 0; i--) {
            ViewPropertyAnimatorCompat animation =
                    ViewCompat.animate(holders.get(i).itemView);
            animation.cancel();
        }
    }

    // Delay grows with the item's distance from the first visible position.
    private long computeStartDelay(RecyclerView.ViewHolder holder) {
        long delay;
        int pos = holder.getLayoutPosition();
        int start = block.getFirstVisiblePosition();
        // Distance in positions from the first visible item, the same whether the item lies before
        // or after it.
        int relativePos = Math.abs(start - pos);
        RecyclerView.LayoutManager layoutManager = block.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            // A multi-span grid uses row + column, so the delay spreads as a diagonal wave. E.g.
            // spanCount 3 and relativePos 7 give column 1 and row 2, so the delay is 3 × 80 = 240
            // ms.
            if (spanCount > 1) {
                int column = relativePos % spanCount;
                int row = relativePos / spanCount;
                delay = (row + column) * staggerDelay;
            } else {
                // A single-span grid or any other layout manager waits one step per position, e.g.
                // 5 × 80 = 400 ms.
                delay = relativePos * staggerDelay;
            }
        } else {
            delay = relativePos * staggerDelay;
        }

        return delay;
    }

}
