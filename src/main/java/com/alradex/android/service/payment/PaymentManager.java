/*
 * Answers whether a payment item is paid, preferring the remotely loaded configuration and falling
 * back to a locally stored status. init should run before isPaid, since it is what puts the stored
 * status into the singleton that the fallback reads. Only the SPLASH item type is recognised; any
 * other type reads as unpaid.
 */
package com.alradex.android.service.payment;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alradex.android.AlradexLog;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.config.PaymentConfig;
import com.alradex.android.util.Utils;

public class PaymentManager {

  public interface Items {
    int SPLASH = 0x0201;
  }

  /**
   * Loads the stored status, if there is one, into the singleton and calls invalidate so its
   * paid-item snapshot is filled. With nothing stored, the field stays null and the fallback
   * answers false.
   */
  public static void init(@NonNull Context context) {
    PaymentStatus status = Utils.getPaymentStatus(context);
    if (status != null) {
      getInstance().paymentStatus = status;
      status.invalidate();
    }
  }

  /**
   * Lazily creates the single instance; synchronized so concurrent first calls get the same
   * object.
   */
  public static synchronized PaymentManager getInstance() {
    if (instance == null) {
      instance = new PaymentManager();
    }
    return instance;
  }

  private static PaymentManager instance;

  private PaymentManager() {
    // use getInstance() for reference
  }

  private PaymentStatus paymentStatus;

  public boolean isPaid(@NonNull Context context, int type) {
    boolean paid = false;
    switch (type) {
      case Items.SPLASH:
        Config config = ConfigManager.getInstance().getConfig();
        if (config != null) {
          PaymentConfig paymentConfig = config.getPaymentItemConfig();
          if (paymentConfig != null) {
            PaymentItemStatus status = paymentConfig.getStatus(type);
            if (status != null) {
              paid = status.isPaid();
              // Breaking here skips the local fallback once the config has given an answer.
              break;
            }
          }
        }
        // fall back to the locally stored payment status
        AlradexLog.d("## payment status: %s", paymentStatus);
        paid = paymentStatus != null && paymentStatus.isPaid(type);
        break;
      default:
        paid = false;  // not supported
    }
    return paid;
  }

}
