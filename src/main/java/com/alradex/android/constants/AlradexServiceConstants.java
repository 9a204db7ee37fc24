/*
 * Holds the values exchanged with the server's commerce and release services: ISO 4217 currency
 * codes, numeric order status codes, payment method strings and platform codes. The constants only
 * name values. Nothing here controls which order status may follow which.
 */
package com.alradex.android.constants;

public interface AlradexServiceConstants {
    interface Commerce {
        interface Currency {
            String KOREA_WON = "KRW";
            String US_DOLLAR = "USD";
        }

        /**
         * Status codes are grouped by tens and are not declared in numeric order. The 10s cover
         * deposits, the 20s payment, the 30s preparation and order cancellation, the 40s and 50s
         * shipping, the 60s returns, and 70 completion. Within the cancellation and return groups,
         * 7 marks requested, 8 pended or denied, and 9 the final state, as in 37, 38 and 39.
         */
        interface OrderStatus {
            int ORDER_STATUS_WAITING_DEPOSIT = 10;
            int ORDER_STATUS_PAYMENT_FINISHED = 20;
            int ORDER_STATUS_PAYMENT_CANCELLED = 29;
            int ORDER_STATUS_PREPARING_PRODUCTS = 30;
            int ORDER_STATUS_ORDER_SHIPPING = 40;
            int ORDER_STATUS_ORDER_SHIPPING_FINISHED = 50;
            int ORDER_STATUS_RETURN_REQUESTED = 60;
            int ORDER_STATUS_RETURN_PENDED = 67;
            int ORDER_STATUS_RETURN_DENIED = 68;
            int ORDER_STATUS_RETURNED = 69;
            int ORDER_STATUS_ORDER_FINISHED = 70;
            int ORDER_STATUS_DEPOSIT_CANCELLED = 19;
            int ORDER_STATUS_ORDER_CANCEL_REQUESTED = 37;
            int ORDER_STATUS_ORDER_CANCEL_PENDED = 38;
            int ORDER_STATUS_ORDER_CANCELLED = 39;
        }

        interface PaymentMethod {
            /**
             * The values differ from the field names: BANK sends "vbank" and RT_BANK_TRANSFER
             * sends "trans". Code must send the constant, not a string built from the field name.
             */
            String CARD = "card";
            String BANK = "vbank";
            String PHONE = "phone";
            String RT_BANK_TRANSFER = "trans";
        }
    }

    interface ReleaseInfo {
        /**
         * Same values as AlradexApiConstants.Release.Platform; keep both in step.
         */
        interface Platform {
            int WEB     = 1;
            int ANDROID = 2;
            int IOS     = 3;
        }
    }
}
