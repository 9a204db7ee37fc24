/*
 * Availability codes for deals; 0 means temporarily unavailable, so a zero default reads as that
 * state rather than as available.
 */
package com.alradex.android.constants;

public interface CommerceConstants {
    interface DealStatus {
        int TEMPORARY_UNAVAILABLE = 0;
        int AVAILABLE = 1;
        int UNAVAILABLE = 2;
    }
}
