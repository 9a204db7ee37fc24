/*
 * Holds HTTP-related values: scheme names, integer method codes, request parameter names, request
 * status codes and retry counts.
 */
package com.alradex.android.constants;

public interface NetworkConstants {
    interface Http {
        interface Scheme {		// http Scheme 목록
            String HTTP = "http";
            String HTTPS = "https";
        }

        interface Method {
            /**
             * Methods are passed as ints, with 0 to 7 in the order GET, POST, PUT, DELETE, HEAD,
             * OPTIONS, TRACE, PATCH, and -1 outside that range. Mixing these with another
             * numbering would select the wrong verb.
             */
            int DEPRECATED_GET_OR_POST = -1;
            int GET = 0;
            int POST = 1;
            int PUT = 2;
            int DELETE = 3;
            int HEAD = 4;
            int OPTIONS = 5;
            int TRACE = 6;
            int PATCH = 7;
        }

        interface Field {
            /**
             * These are the parameter names sent to the server, and several differ from their
             * constant names: KEY_PAGE_SIZE is "per_page", KEY_DATAID is "data_id", and
             * KEY_PAGE_TOKEN is camel-case "pageToken" while the rest are snake case.
             */
            String KEY_REDIRECT_TO = "redirect_to";
            String KEY_USER_ID = "user_id";
            String KEY_USERNAME = "username";
            String KEY_EMAIL = "email";
            String KEY_TITLE = "title";
            String KEY_DESCRIPTION = "description";
            String KEY_KEY = "key";
            String KEY_URLS = "urls";
            String KEY_STATUS = "status";
            String KEY_REASON = "reason";
            String KEY_Q = "q";
            String KEY_FQ = "fq";
            String KEY_Q_FIELDS = "q_fields";
            String KEY_FQ_FIELDS = "fq_fields";
            String KEY_QUANTITY = "quantity";
            String KEY_CONTENT = "content";
            String KEY_RATING = "rating";
            String KEY_POINT = "point";
            String KEY_DATABLOCK_ID = "datablock_id";
            String KEY_ID = "id";
            String KEY_DATAID = "data_id";
            String KEY_ORDER_ID = "order_id";
            String KEY_RADIUS = "radius";
            String KEY_KEYWORD = "keyword";
            String KEY_PAGE = "page";
            String KEY_PAGE_SIZE = "per_page";
            String KEY_UIBLOCK_ID = "uiblock_id";
            String KEY_CART_ID = "cart_id";
            String KEY_PIPELINE_ID = "pipeline_id";
            String KEY_EXCLUDE = "exclude";
            String KEY_PROCESS_MEMO = "process_memo";
            String KEY_ORDER_RESULT = "order_result";
            String KEY_PAGE_TOKEN = "pageToken";
        }

        interface RequestStatus {
            /**
             * NOT_FOUND is -1, outside the 0 to 3 range of real states, so it can mark a missing
             * entry without clashing with them.
             */
            int NOT_FOUND = -1;
            int REQUESTED = 0;
            int SUCCESS = 1;
            int FAILURE = 2;
            int EMPTY = 3;
        }

        /**
         * POST requests get one retry against the default two. A retried POST can repeat a
         * server-side change, because POST is not idempotent.
         */
        int DEFAULT_RETRY_COUNT = 2;
        int POST_RETRY_COUNT = 1;
    }
}
