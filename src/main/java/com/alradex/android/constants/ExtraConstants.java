package com.alradex.android.constants;

public interface ExtraConstants {
    interface AdMob {
        interface BannerSize {
            /**
             * Values spell the AdMob AdSize field names exactly, so keep case and underscores.
             */
            String BANNER = "BANNER"; // 지면 크기 : 320×50dp - 모바일 배너
            String LARGE_BANNER = "LARGE_BANNER"; // 지면 크기 : 320×100dp - 모바일 대형 배너
            String MEDIUM_RECTANGLE = "MEDIUM_RECTANGLE"; // 지면 크기 : 300×250dp - IAB medium rectangle
            String FULL_BANNER = "FULL_BANNER"; // 지면 크기 : 468×60dp - IAB full-size banner
            String LEADERBOARD = "LEADERBOARD"; // 지면 크기 : 728×90dp - IAB leaderboard
            String SMART_BANNER = "SMART_BANNER"; // 지면 크기 : 화면 가로의 100%
        }
        interface Format {
            /**
             * Numbering starts at 1; 0 is no format.
             */
            int BANNER = 1; // 웹 페이지 광고
            int INTERSTITIAL = 2; // 모바일 앱(GAME?) 전면 광고
            int NATIVE = 3; // 네이티브 광고
            int VIDEO = 4; // 시작되어야 하는 광고가 동영상인 경우
        }
    }
}
