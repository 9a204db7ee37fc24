/*
 * Helpers for data item fields. It classifies barcode format names using the zxing BarcodeFormat
 * enum, filters and labels fields by their integer type, decides whether a field is shown, and
 * turns YouTube links into embed URLs. The class has no mutable state. The one constant regular
 * expression is compiled again on each call to correctYoutubeUrl.
 */
package com.alradex.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.constants.DataBlockConstants;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataItemFieldUtils {

    /**
     * Group 1 matches one of the known markers that come before a video id, such as "youtu.be/",
     * "embed/" or "?v=". Group 2 captures everything after that marker up to the next '?'.
     */
    private static final String youtubeUrlPattern = "^.*(youtu.be/|v/|u/\\w/|embed/|watch\\?v=|&v=|\\?v=)([^\\?]*).*";

    /**
     * True only for AZTEC, QR_CODE, MAXICODE and DATA_MATRIX. An empty or null name gives false. A
     * name that is not a BarcodeFormat constant makes valueOf throw IllegalArgumentException.
     */
    public static boolean isMatrixBarcodeFormat(final String fmt) {
        boolean matrixCode = false;
        if (!TextUtils.isEmpty(fmt)) {
            final BarcodeFormat format = BarcodeFormat.valueOf(fmt);
            switch (format) {
                case AZTEC:
                case QR_CODE:
                case MAXICODE:
                case DATA_MATRIX:
                    matrixCode = true;
                    break;
            }
        }

        return matrixCode;
    }

    /**
     * Works as a deny list: the ten listed formats are unsupported and every other enum constant
     * is supported. AZTEC and MAXICODE count as matrix codes but are unsupported, so among matrix
     * codes only QR_CODE and DATA_MATRIX pass both checks.
     */
    public static boolean isSupportedBarcodeFormat(final String fmt) {
        boolean supported = false;
        if (!TextUtils.isEmpty(fmt)) {
            final BarcodeFormat format = BarcodeFormat.valueOf(fmt);
            switch (format) {
                case AZTEC:
                case MAXICODE:
                case UPC_A:
                case UPC_E:
                case UPC_EAN_EXTENSION:
                case PDF_417:
                case ITF:
                case RSS_14:
                case RSS_EXPANDED:
                case CODE_93:
                    supported = false;
                    break;
                default:
                    supported = true;
                    break;
            }
        }

        return supported;
    }

    /**
     * Author, created-date and options fields depend only on their display flag. Every other type
     * also needs a non-null value, so a displayable field with a null value stays hidden.
     */
    public static boolean canDisplayField(@NonNull DataItemFieldInfo field) {
        boolean canDisplay = false;
        switch (field.getFieldType()) {
            case DataBlockConstants.DataItemFieldType.AUTHOR:
            case DataBlockConstants.DataItemFieldType.CREATED_DATE:
            case DataBlockConstants.DataItemFieldType.OPTIONS:
                canDisplay = field.display();
                break;
            default:
                canDisplay = field.display() && field.getValue() != null;
                break;
        }
        return canDisplay;
    }

    @NonNull
    public static String getFieldTypeAsString(int fieldType) {
        String fieldTypeString;
        switch (fieldType) {
            case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                fieldTypeString = "ImageHeader";
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                fieldTypeString = "ImageList";
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                fieldTypeString = "TextTitle";
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                fieldTypeString = "TextSubtitle";
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                fieldTypeString = "ImageHeaderList";
                break;

            case DataBlockConstants.DataItemFieldType.TEXT:
                fieldTypeString = "Text";
                break;
            case DataBlockConstants.DataItemFieldType.NUMBER:
                fieldTypeString = "Number";
                break;
            case DataBlockConstants.DataItemFieldType.BARCODE:
                fieldTypeString = "Barcode";
                break;
            case DataBlockConstants.DataItemFieldType.DATE:
                fieldTypeString = "Date";
                break;
            case DataBlockConstants.DataItemFieldType.FILE:
                fieldTypeString = "File";
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE:
                fieldTypeString = "Image";
                break;
            case DataBlockConstants.DataItemFieldType.VOICE_RECORD:
                fieldTypeString = "VoiceRecord";
                break;
            case DataBlockConstants.DataItemFieldType.LOCATION:
                fieldTypeString = "Location";
                break;
            case DataBlockConstants.DataItemFieldType.ADDRESS:
                fieldTypeString = "Address";
                break;
            case DataBlockConstants.DataItemFieldType.VIDEO_URL:
                fieldTypeString = "VideoUrl";
                break;
            case DataBlockConstants.DataItemFieldType.COMMENT:
                fieldTypeString = "Comment";
                break;
            case DataBlockConstants.DataItemFieldType.RATING:
                fieldTypeString = "Rating";
                break;
            case DataBlockConstants.DataItemFieldType.CHOICE:
                fieldTypeString = "Choice";
                break;
            case DataBlockConstants.DataItemFieldType.HTML:
                fieldTypeString = "HTML";
                break;

            case DataBlockConstants.DataItemFieldType.AUTHOR:
                fieldTypeString = "Author";
                break;
            case DataBlockConstants.DataItemFieldType.AUTHOR_EMAIL:
                fieldTypeString = "AuthorEmail";
                break;
            case DataBlockConstants.DataItemFieldType.AUTHOR_USERNAME:
                fieldTypeString = "AuthorUserName";
                break;
            case DataBlockConstants.DataItemFieldType.AUTHOR_PHOTO:
                fieldTypeString = "AuthorPhoto";
                break;
            case DataBlockConstants.DataItemFieldType.CREATED_DATE:
                fieldTypeString = "CreatedDate";
                break;
            case DataBlockConstants.DataItemFieldType.OPTIONS:
                fieldTypeString = "Options";
                break;
            case DataBlockConstants.DataItemFieldType.LIKE:
                fieldTypeString = "Like";
                break;
            case DataBlockConstants.DataItemFieldType.BOOKMARK:
                fieldTypeString = "Bookmark";
                break;
            case DataBlockConstants.DataItemFieldType.SHARE:
                fieldTypeString = "Share";
                break;
            case DataBlockConstants.DataItemFieldType.VIEWS:
                fieldTypeString = "Views";
                break;

            case DataBlockConstants.DataItemFieldType.COMMERCE:
                fieldTypeString = "Commerce";
                break;

            case DataBlockConstants.DataItemFieldType.CALL:
                fieldTypeString = "Call";
                break;
            default:
                fieldTypeString = "<UnknownType>";
                break;
        }

        return fieldTypeString;
    }

    /**
     * Returns a new list holding the fields of the given type, in their original order. A null or
     * non-matching input gives an empty list, never null.
     */
    public static List<DataItemFieldInfo> getDataItemFieldForType(final List<DataItemFieldInfo> srcs, int type) {
        final List<DataItemFieldInfo> dst = new ArrayList<DataItemFieldInfo>();

        if (srcs != null) {
            for (final DataItemFieldInfo field : srcs) {
                if (field.getFieldType() == type) {
                    dst.add(field);
                }
            }
        }

        return dst;
    }

    /**
     * Stops at the first field of the given type. A null list gives false.
     */
    public static boolean hasDataItemFieldType(List<DataItemFieldInfo> srcs, int type) {
        boolean result = false;

        if (srcs != null) {
            for (DataItemFieldInfo info : srcs) {
                if (info.getFieldType() == type) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @NonNull
    public static List<String> getBarcodeFormatList() {
        final List<String> list = new ArrayList<String>();
        for (BarcodeFormat f : BarcodeFormat.values()) {
            if (isSupportedBarcodeFormat(f.name())) {
                list.add(f.name());
            }
        }

        return list;
    }

    @Nullable
    public static String correctYoutubeUrl(final String src) {
        String dstUrl = null;

        final Pattern pattern = Pattern.compile(youtubeUrlPattern);
        final Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            // a YouTube video id is 11 characters long
            if (matcher.groupCount() >= 2 && matcher.group(2).length() == 11) {
                dstUrl = String.format("https://www.youtube.com/embed/%s?autoplay=0&enablejsapi=1", matcher.group(2));
                break;
            }
        }

        return dstUrl;
    }

    /**
     * A link counts as YouTube only if correctYoutubeUrl can extract an 11-character id from it.
     */
    public static boolean isYoutubeUrl(final String src) {
        return !TextUtils.isEmpty(correctYoutubeUrl(src));
    }
}
