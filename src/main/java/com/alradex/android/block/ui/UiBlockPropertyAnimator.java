/*
 * Chains animation settings onto the ViewPropertyAnimator of a block's view, which is obtained
 * once in the constructor, and exposes start(). The percent variants turn a fraction of the device
 * screen size, not the view's own size, into pixels. For example, 0.5 on a 1080-pixel-wide screen
 * gives 540. Methods without By set an absolute translation. The By variants add to the current
 * one. Each setter returns this so calls can be chained before start().
 */
package com.alradex.android.block.ui;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

import com.alradex.android.util.DeviceUtils;

public class UiBlockPropertyAnimator {

  private ViewPropertyAnimator animator;
  private UiBlock block;

  public UiBlockPropertyAnimator(UiBlock uiblock) {
    block = uiblock;
    animator = uiblock.getView().animate();
  }

  public UiBlockPropertyAnimator alpha(float value) {
    animator.alpha(value);
    return this;
  }

  public UiBlockPropertyAnimator translationXInPercent(float percent) {
    // The screen width is read each time this is called, so the offset reflects the screen size at
    // that moment.
    final int widthInPixels = DeviceUtils.screenWidthInPixels(block.getContext());
    final float offset = widthInPixels * percent;
    animator.translationX(offset);
    return this;
  }

  public UiBlockPropertyAnimator translationX(float value) {
    animator.translationX(value);
    return this;
  }

  public UiBlockPropertyAnimator translationXByInPercent(float percent) {
    final int widthInPixels = DeviceUtils.screenWidthInPixels(block.getContext());
    float offset = widthInPixels * percent;
    animator.translationXBy(offset);
    return this;
  }

  public UiBlockPropertyAnimator translationXBy(float value) {
    animator.translationXBy(value);
    return this;
  }

  public UiBlockPropertyAnimator translationYInPercent(float percent) {
    final int heightInPixels = DeviceUtils.screenHeightInPixels(block.getContext());
    float offset = heightInPixels * percent;
    animator.translationY(offset);
    return this;
  }

  public UiBlockPropertyAnimator translationY(float value) {
    animator.translationY(value);
    return this;
  }

  public UiBlockPropertyAnimator translationYByInPercent(float percent) {
    final int heightInPixels = DeviceUtils.screenHeightInPixels(block.getContext());
    float offset = heightInPixels * percent;
    animator.translationYBy(offset);
    return this;
  }

  public UiBlockPropertyAnimator translationYBy(float value) {
    animator.translationYBy(value);
    return this;
  }

  /**
   * Passed straight to the view's animator, so it replaces any listener set earlier on that
   * animator.
   */
  public UiBlockPropertyAnimator setListener(Animator.AnimatorListener listener) {
    animator.setListener(listener);
    return this;
  }

  public void start() {
    animator.start();
  }
}
