/*
 * Collects the string keys and values used to build and read push messages. These include payload
 * field names, the fields and action names for registering a client, integer push type codes, and
 * option keys for service data and notifications. Everything is a compile-time constant of an
 * interface, so nothing here holds state.
 */
package com.alradex.android.constants;

public interface PushConstants {
    String SENDER_DOMAIN = "@gcm.googleapis.com";

    // push payload fields name
    String FIELD_NAME_STRING_IDENTIFIER = "stringIdentifier";
    String FIELD_NAME_PUSH_TYPE = "push_type";
    String FIELD_NAME_OWNER_ACCOUNT = "owner_account";
    String FIELD_NAME_MESSAGE = "message";
    String FIELD_NAME_CONVERSATION_KEY = "conversation_key";
    String FIELD_NAME_DATE = "date";

    // Register endpoint message fields
    String FIELD_NAME_ACTION = "action";
    String FIELD_NAME_TO = "to";
    String FIELD_NAME_REGISTRATION_TOKEN = "registration_token";

    // push action
    String ACTION_REGISTER_CLIENT = "register_new_client";
    String ACTION_UNREGISTER_CLIENT = "unregister_client";
    String ACTION_SEND_DOWNSTREAM_MESSAGE = "send_downstream_message";

    /**
     * Distinct integer codes from 1 to 4, one per kind of push. Two equal values could not be told
     * apart by a receiver.
     */
    interface PushType {
        int CONVERSATION = 1;
        int COMMENT = 2;
        int LIKE = 3;
        int RATE = 4;
    }

    interface Conversation {
        /**
         * These keys are camelCase, unlike the snake_case top-level keys for the same ideas, such
         * as ownerAccount versus owner_account. The two sets cannot be swapped.
         */
        String FIELD_NAME_OWNER_ACCOUNT = "ownerAccount";
        String FIELD_NAME_MESSAGE = "message";
        String FIELD_NAME_CONVERSATION_KEY = "conversationKey";
        String FIELD_NAME_SENDER = "sender";
        String FIELD_NAME_MESSAGE_ID = "messageId";
        String FIELD_NAME_DATE = "date";
    }

    interface Message {
        String FIELD_NAME_MESSAGE = "message";
        String FIELD_NAME_DATABLOCK_ID = "datablock_id";
        String FIELD_NAME_DATA_ID = "data_id";
    }

    interface Options {

        interface Service {
            String PIPELINE_ID = "service_pipeline_id";
            String DATABLOCK_ID = "service_datablock_id";
            String DATABLOCK_ITEM_ID = "service_datablock_item_id";
            String UPDATED = "service_updated";
        }

        interface Notifications {
            String TITLE = "noti_title";
            String DESCRIPTION = "noti_description";
            String IMAGE_URL = "noti_image_url";
        }

    }
}
