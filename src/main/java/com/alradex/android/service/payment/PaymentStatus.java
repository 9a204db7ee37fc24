/*
 * Holds a snapshot of paid item types taken from a subclass's getItemStatus. invalidate refreshes
 * the snapshot, and isPaid reads it, returning false until a non-null snapshot exists.
 */
package com.alradex.android.service.payment;

import android.util.SparseBooleanArray;

public abstract class PaymentStatus {

  public abstract SparseBooleanArray getItemStatus();

  private SparseBooleanArray paidItems;

  public void invalidate() {
    if (paidItems != null) {
      paidItems.clone();
    }
    SparseBooleanArray items = getItemStatus();
    if (items != null) {
      paidItems = items.clone();
    }
  }

  public boolean isPaid(int type) {
    return paidItems != null && paidItems.get(type);
  }

  @Override
  public String toString() {
    return getClass().getName() + " <list=" + paidItems + ">";
  }
}
