/*
 * Miscellaneous app-wide values: a flag for screen transitions, the name of a JavaScript bridge
 * object, a log format, URI scheme prefixes, View property names for animators, fixed map
 * coordinates and per-provider map defaults.
 */
package com.alradex.android.constants;

public interface Constants {
    /**
     * USE_TRANSITION is a compile-time constant, so javac drops the code inside if-blocks that
     * test it. Changing it needs a rebuild; it cannot be switched at run time.
     */
    boolean USE_TRANSITION = false;

    interface Javascript {
        /**
         * A WebView exposes an object to page script under the name passed to
         * addJavascriptInterface. Page scripts must use this exact name to reach the object.
         */
        String ALRADEX_INTERFACE_NAME = "AlradexAndroid";
    }

    interface Log {
        /**
         * Takes two %s arguments; String.format(UIBLOCK_SIMPLE_INFO_FORMAT, "list", "7") gives
         * "list (7)".
         */
        String UIBLOCK_SIMPLE_INFO_FORMAT = "%s (%s)";
    }

    interface Uri {
        interface Scheme {
            /**
             * The prefixes already end in a colon, so a URI is built by plain concatenation; for
             * example, PHONE + "0123" gives "tel:0123".
             */
            String EMAIL = "mailto:";
            String PHONE = "tel:";
        }
    }

    interface Animation {
        /**
         * ObjectAnimator looks these names up by reflection as setters such as setAlpha or
         * setTranslationX. A misspelt name fails at run time, not at compile time.
         */
        String ALPHA = "alpha";
        String SCALE_X = "scaleX";
        String SCALE_Y = "scaleY";
        String TRANSLATION_X = "translationX";
        String TRANSLATION_Y = "translationY";
        String ROTATION = "rotation";
    }

    interface Map {
        interface Location {
            interface Alradex {
                /**
                 * Both coordinate pairs hold identical values.
                 */
                double LATITUDE_ON_ALRADEX = 37.4824482;
                double LONGITUDE_ON_ALRADEX = 126.895325;

                double LATITUDE_ON_SBA_CENTER = 37.4824482;
                double LONGITUDE_ON_SBA_CENTER = 126.895325;
            }
        }

        interface Provider {
            String BASE_URL = "https://www.maps-service.example/maps";

            /**
             * Default zoom levels differ by provider: 12 for the first two and 14 for the third.
             */
            interface Daum {
                String NAME = "daum";
                int DEFAULT_ZOOM_LEVEL = 12;
            }

            interface Naver {
                String NAME = "naver";
                int DEFAULT_ZOOM_LEVEL = 12;
            }

            interface Google {
                String NAME = "google";
                int DEFAULT_ZOOM_LEVEL = 14;
            }
        }
    }
}
