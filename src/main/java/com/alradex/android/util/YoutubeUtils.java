/*
 * Turns a YouTube URL into a video id and a video id into a thumbnail address. getVideoIdFromUrl
 * lets DataItemFieldUtils.correctYoutubeUrl decide whether the URL is a video URL, then takes the
 * id from the corrected URL, and thumbnailUrl only formats that id into a fixed image URL.
 */
package com.alradex.android.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * YouTube video ids and thumbnails. The id is found as DataItemFieldUtils.correctYoutubeUrl finds
 * it.
 */
public class YoutubeUtils {

    private static final String THUMBNAIL_URL_FORMAT = "http://img.youtube.com/vi/%s/default.jpg";

    /**
     * e.g. "https://youtu.be/abcdefghijk" gives "abcdefghijk".
     *
     * @throws IllegalArgumentException when the URL is not a YouTube video URL.
     */
    public static String getVideoIdFromUrl(String url) {
        // A null or empty url skips the correction call and is rejected like any URL the
        // correction does not recognize.
        String embedUrl = TextUtils.isEmpty(url) ? null : DataItemFieldUtils.correctYoutubeUrl(url);
        if (embedUrl == null) {
            throw new IllegalArgumentException("not a youtube url: " + url);
        }
        // The id is read from the corrected URL's last path segment, not from the path of the URL
        // that was passed in.
        return Uri.parse(embedUrl).getLastPathSegment();
    }

    /**
     * The thumbnail image URL of a video.
     */
    public static String thumbnailUrl(String id) {
        return String.format(THUMBNAIL_URL_FORMAT, id);
    }
}
