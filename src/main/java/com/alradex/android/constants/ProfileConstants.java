/*
 * Names the JSON keys of a user profile and numbers the profile field types; ProfileFieldType also
 * numbers content and commerce sections such as articles, cart and orders.
 */
package com.alradex.android.constants;

public interface ProfileConstants {
    interface ProfileField {
        /**
         * Some keys differ from their constant names: JOINED is "date_joined" and ZIP_CODE is
         * "zipcode".
         */
        String ID = "id";
        String EMAIL = "email";
        String USERNAME = "username";
        String FOLLOWING = "following";
        String FRIEND = "friend";
        String JOINED = "date_joined";
        String POST_COUNT = "post_count";
        String LIKE_COUNT = "like_count";
        String COMMENT_COUNT = "comment_count";
        String BOOKMARK_COUNT = "bookmark_count";
        String PHONE2 = "phone2";
        String STATEMENT = "statement";
        String OFFICE = "office";
        String PHONE = "phone";
        String COMPANY = "company";
        String ADDRESS = "address";
        String ZIP_CODE = "zipcode";
        String NAME = "name";
        String PHOTO = "photo";
        String FOLLOWING_COUNT = "following_count";
        String FOLLOWER_COUNT = "follower_count";
    }

    interface ProfileFieldType {
        /**
         * UNDEFINED is 0, so an unset int reads as undefined. The hexadecimal section codes start
         * at 0x0101 (257) and 0x0201 (513), well above 13, so they cannot collide with the plain
         * field codes.
         */
        int UNDEFINED = 0;
        int ID = 1;
        int EMAIL = 2;
        int USERNAME = 3;
        int JOINED = 4;
        int PHOTO = 5;
        int PHONE = 6;
        int COMPANY = 7;
        int ADDRESS = 8;
        int OFFICE = 9;
        int STATEMENT = 10;
        int PHONE2 = 11;
        int ZIP_CODE = 12;
        int NAME = 13;

        int ARTICLE = 0x0101;
        int LIKE = 0x0102;
        int BOOKMARK = 0x0103;
        int COMMENT = 0x0104;

        int CART = 0x0201;
        int ORDERS = 0x0202;
    }
}
