/*
 * Holds the field names for a device statistics report and its event entries. It also holds device
 * values read from Build (the release string and the model), which are captured when the interface
 * is first initialized.
 */
package com.alradex.android.constants;

import android.os.Build;

public interface StatisticsConstants {
    String PLATFORM_NAME = "Android";
    String OS_VERSION = Build.VERSION.RELEASE;
    String DEVICE_NAME = Build.MODEL;

    interface StatisticData {
        String FIELD_DEVICE_NAME = "device_name";
        String FIELD_DEVICE_UUID = "device_uuid";
        String FIELD_IP_ADDRESS = "ip_address";
        String FIELD_OS_NAME = "os_name";
        String FIELD_OS_VERSION = "os_version";
        String FIELD_DISPLAY_RESOLUTION = "display_resolution";
        String FIELD_EVENTS = "events";
    }

    interface Event {
        String FIELD_EVENT = "event";
        String FIELD_UPDATED = "updated";

        /**
         * Event type values. SIGN_IN and RESET_PASSWORD carry strings that differ from their
         * constant names.
         */
        interface Type {
            String RUN_APP = "run_app";
            String SIGN_IN = "login";
            String SIGN_UP = "signup";
            String RESET_PASSWORD = "chpwd";
        }
    }

}
