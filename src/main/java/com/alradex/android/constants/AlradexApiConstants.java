/*
 * Builds relative endpoint paths for the server API at compile time by joining one base segment
 * per resource with sub-paths. A nested interface refers to its parent's API constant, so Cart.API
 * resolves to "commerce/carts" and Payment.API to "commerce/orders/payment". The *_FORMAT strings
 * carry %s placeholders that are filled with String.format.
 */
package com.alradex.android.constants;

public interface AlradexApiConstants {
    interface Push {
        String API = "push";

        interface Device {
            String API_REGISTER = API + "/register";
            String API_TOKEN = API + "/token";
        }
    }

    interface Statistics {
        String API = "dashboard";
        String API_USER_ACCESS_LOG = API + "/user_access_log";
    }

    interface DataBlock {
        String API = "datablock";

        String API_BOOKMARK_ITEMS = API + "/bookmarkItems";
        String API_LIKE_ITEMS = API + "/likeItems";
        String API_LIKE_ITEMS_COUNT = API_LIKE_ITEMS + "/count";
        /**
         * Placeholders are filled in order, so String.format(API_COMMENT_FORMAT, "5", "12") gives
         * "datablock/5/12/comments". The location and image formats take one argument, and the
         * other formats take two.
         */
        String API_LOCATION_INFO_FORMAT = API + "/%s/location";
        String API_IMAGE_FORMAT = API + "/%s/image";
        String API_COMMENT_FORMAT = API + "/%s/%s/comments";
        String API_BOOKMARK_FORMAT = API + "/%s/%s/bookmark";
        String API_LIKE_FORMAT = API + "/%s/%s/like";
        String API_RATING_FORMAT = API + "/%s/%s/ratings";
        String API_DEAL_FORMAT = API + "/%s/%s/deal";
    }

    interface User {
        String API = "users";

        /**
         * Profile.API hides User.API inside this interface and does not include the parent
         * segment, so it is just "profile", not "users/profile".
         */
        interface Profile {
            String API = "profile";
        }
    }

    interface Comments {
        String API = "comments";
    }

    interface Ratings {
        String API = "ratings";
    }

    interface Commerce {
        String API = "commerce";

        interface Cart {
            /**
             * Commerce.API is qualified here because inside Cart a bare API would name the field
             * being declared, which Java rejects as a self-reference in its own initializer.
             */
            String API = Commerce.API + "/carts";
        }

        interface Order {
            String API = Commerce.API + "/orders";

            interface Payment {
                String API = Order.API + "/payment";
            }

            interface Status {
                String API = Order.API + "/status";
            }
        }
    }

    interface Social {
        String API = "social";

        interface Follow {
            /**
             * Follow declares no API field of its own, so its paths name Social.API explicitly;
             * for example, API_FOLLOWING_COUNT is "social/following/count".
             */
            String API_FOLLOW = Social.API + "/follow";
            String API_UNFOLLOW = Social.API + "/unfollow";
            String API_FOLLOWING_COUNT = Social.API + "/following/count";
            String API_FOLLOWING = Social.API + "/following";
            String API_FOLLOWERS_COUNT = Social.API + "/followers/count";
            String API_FOLLOWERS = Social.API + "/followers";
        }
    }

    interface Image {
        String API = "images";
    }

    interface Config {
        String API = "config";
    }

    interface Release {
        /**
         * Same values as AlradexServiceConstants.ReleaseInfo.Platform; keep both in step.
         */
        interface Platform {
            int WEB     = 1;
            int ANDROID = 2;
            int IOS     = 3;
        }
    }
}
