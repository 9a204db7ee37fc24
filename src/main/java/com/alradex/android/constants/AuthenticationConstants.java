/*
 * Collects the names used with Android's AccountManager and the sign-in API: the account type and
 * default name, auth token types with their display labels, bundle keys, form field names for a
 * password-grant sign-in, and endpoint paths. Android matches accounts by the exact account type
 * string, so ACCOUNT_TYPE must not change once accounts exist under it.
 */
package com.alradex.android.constants;

public interface AuthenticationConstants {
    interface Authentication {
        String ACCOUNT_TYPE = "com.alradex.android.authentication";
        String ACCOUNT_NAME = "AlradexAuth"; // default account name

        /**
         * Each token type string is the key a token is stored under, and each LABEL string is the
         * readable text paired with that type.
         */
        String AUTH_TOKEN_TYPE_READ_ONLY = "Read only";
        String AUTH_TOKEN_TYPE_READ_ONLY_LABEL = "Read only access to Alradex account";
        String AUTH_TOKEN_TYPE_FULL_ACCESS = "Full access";
        String AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to Alradex account";

        String EXTRA_NAME_ACCOUNT_NAME = "accountName";
        String EXTRA_NAME_ACCOUNT_USER_NAME = "accountUserName";
        String EXTRA_NAME_ACCOUNT_TYPE = "accountType";
        String EXTRA_NAME_PASSWORD = "password";
        String EXTRA_NAME_AUTH_TYPE = "authType";
        String EXTRA_NAME_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount";

        /**
         * In a password grant, grant_type carries GRANT_TYPE_VALUE_PASSWORD. That value is
         * "password", the same text as FIELD_NAME_PASSWORD, but the two constants name different
         * things and are kept separate.
         */
        String FIELD_NAME_USERNAME = "username";
        String FIELD_NAME_PASSWORD = "password";
        String FIELD_NAME_EMAIL = "email";
        String FIELD_NAME_PHONE = "phone";
        String FIELD_NAME_GRANT_TYPE = "grant_type";
        String FIELD_NAME_CLIENT_ID = "client_id";

        String GRANT_TYPE_VALUE_PASSWORD = "password";

        /**
         * These paths are relative with no leading slash, in the same form as the other endpoint
         * constants.
         */
        String API_SIGN_IN = "user/signin";
        String API_SIGN_UP = "user/signup";
        String API_RESET_PASSWORD = "user/reset_password";
    }

    interface Permission {
        interface Write {
            /**
             * NOT_ALLOWED is 0, so an int that defaults to zero reads as no write permission.
             */
            int NOT_ALLOWED = 0;
            int PUBLIC = 1;
            int MEMBER = 2;
            int GROUPS = 3;
        }
    }

    interface Group {
        /**
         * Group names are compared as exact strings, so "Staff" matches only with the same letter
         * case.
         */
        String STAFF = "Staff";
    }
}
