/*
 * Names the JSON keys found in data block payloads, the multipart part types, and the two
 * vocabularies for data item fields: string names in DataItemField and integer codes in
 * DataItemFieldType. Code that turns a field name into a type code must keep the two in step. The
 * trailing numbers on the first eight names give the code each one corresponds to.
 */
package com.alradex.android.constants;

public interface DataBlockConstants {
    interface Json {
        /**
         * DEFAULT_FIELD_NAME_ITEM and FIELD_NAME_ITEM hold the same "item" string, as do the two
         * ITEMS constants. Changing only one of a pair makes them differ.
         */
        String DEFAULT_FIELD_NAME_ITEM = "item";
        String DEFAULT_FIELD_NAME_ITEMS = "items";
        String FIELD_NAME_ID = "id";
        String FIELD_NAME_DATA_ID = "data_id";
        String FIELD_NAME_DATA_BLOCK_ID = "datablock_id";
        String FIELD_NAME_ITEM = "item";
        String FIELD_NAME_ITEMS = "items";
        String FIELD_NAME_DATA = "data";
        String FIELD_NAME_MESSAGE = "message";
        String FIELD_NAME_ERROR = "error";
        String FIELD_NAME_MSG = "msg";
        String FIELD_NAME_RESULT = "result";
        String FIELD_NAME_TOTAL_ITEMS = "totalItems";
        String FIELD_NAME_ITEMS_PER_PAGE = "itemsPerPage";
        String FIELD_NAME_NAME = "name";
        String FIELD_NAME_VALUE = "value";
        String FIELD_NAME_URLS = "urls";
        String FIELD_NAME_OPTIONS = "options";
        String FIELD_NAME_AVERAGE_RATING = "averageRating";
        String FIELD_NAME_MY_RATINGS = "myRatings";
        String FIELD_NAME_OWNER = "owner";
        String FIELD_NAME_SINCE = "since";
        String FIELD_NAME_STATUS = "status";
        String FIELD_NAME_CODE = "code";
        String FIELD_NAME_NUMBER = "number";
        String FIELD_NAME_IMAGE = "image";
    }

    interface MultipartItemType {
        /**
         * Part type 1 marks a text part and 2 a file part, so 0 matches neither.
         */
        int TEXT = 1;
        int FILE = 2;
    }

    interface DataItemField {
        /**
         * Names match only with exact case, and some differ from their constant names:
         * TEXT_SUB_TITLE is "TextSubtitle" and IMAGE_LIST_HEADER is "ImageHeaderList".
         * COMMENT_COUNT, LIKE_COUNT, NETWORK_URL, RESERVATION and ATTENDANCE have integer codes
         * below but no string name here.
         */
        String TEXT = "Text"; // 0
        String NUMBER = "Number"; // 1
        String IMAGE = "Image"; // 2
        String FILE = "File"; // 3
        String CHOICE = "Choice"; // 4
        String BARCODE = "Barcode"; // 5
        String VIDEO_URL = "VideoUrl"; // 6
        String LOCATION = "Location"; // 7
        String ADDRESS = "Address";
        String VOICE_RECORD = "VoiceRecord";
        String DATE = "Date";
        String COMMENT = "Comment";
        String AUTHOR = "Author";
        String CREATED_DATE = "CreatedDate";
        String OPTIONS = "Options";
        String RATING = "Rating";
        String HTML = "HTML";
        String AUTHOR_USERNAME = "AuthorUserName";
        String AUTHOR_EMAIL = "AuthorEmail";
        String AUTHOR_PHOTO = "AuthorPhoto";
        String TEXT_TITLE = "TextTitle";
        String TEXT_SUB_TITLE = "TextSubtitle";
        String IMAGE_HEADER = "ImageHeader";
        String IMAGE_LIST = "ImageList";
        String IMAGE_LIST_HEADER = "ImageHeaderList";
        String COMMERCE = "Commerce";
        String BOOKMARK = "Bookmark";
        String LIKE = "Like";
        String SHARE = "Share";
        String CALL = "Call";
        String VIEWS = "Views";
    }

    interface DataItemFieldType {
        /**
         * Every code in this interface is distinct, so a switch over them compiles, and INVALID at
         * -1 can never equal a real type. Codes are not declared in numeric order; NETWORK_URL is
         * 10 and appears near the end.
         */
        int INVALID = -1;
        int TEXT = 0;
        int NUMBER = 1;
        int IMAGE = 2;
        int FILE = 3;
        int CHOICE = 4;
        int BARCODE = 5;
        int VIDEO_URL = 6;
        int LOCATION = 7;
        int ADDRESS = 8;
        int VOICE_RECORD = 9;
        int DATE = 11;
        int CREATED_DATE = 14;
        int COMMENT = 12;
        int AUTHOR = 13;
        int OPTIONS = 15;
        int COMMENT_COUNT = 16;
        int LIKE_COUNT = 17;
        int RATING = 18; // 평가
        int HTML = 19;
        int AUTHOR_USERNAME = 20;
        int AUTHOR_EMAIL = 21;
        int AUTHOR_PHOTO = 22;
        int NETWORK_URL = 10;
        /**
         * These four header and list codes start at 0xf001 (61441), far above every other code, so
         * they cannot collide with the small codes.
         */
        int TEXT_TITLE = 0xf001;
        int TEXT_SUB_TITLE = 0xf002;
        int IMAGE_HEADER = 0xf201;
        int IMAGE_LIST = 0xf202;
        int IMAGE_LIST_HEADER = 0xf203;

        /**
         * The action codes occupy 30 to 37 with no gaps.
         */
        int COMMERCE = 31; // 주문
        int RESERVATION = 32; // 예약
        int ATTENDANCE = 33; // 출석
        int LIKE = 34; // 좋아요
        int SHARE = 36; // 공유하기
        int CALL = 30; // 전화 걸기
        int VIEWS = 37; // 상세 정보 보기
        int BOOKMARK = 35; // 즐겨찾기
    }
}
