/*
 * Contract for one payment item's status: its numeric type and whether it is paid.
 */
package com.alradex.android.service.payment;

public interface PaymentItemStatus {

  int getType();

  boolean isPaid();
}
