package com.alradex.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataItemFieldUtils {

    private static final String youtubeUrlPattern = "^.*(youtu.be/|v/|u/\\w/|embed/|watch\\?v=|&v=|\\?v=)([^\\?]*).*";

    /**
     * True only for AZTEC, QR_CODE, MAXICODE and DATA_MATRIX. Null or empty fmt gives false. Any
     * other name that is not a BarcodeFormat constant makes valueOf throw
     * IllegalArgumentException.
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
     * The listed formats are rejected and every other BarcodeFormat is supported, so a new enum
     * constant counts as supported without changes here. AZTEC and MAXICODE are matrix formats yet
     * unsupported. Empty and unknown names behave as in isMatrixBarcodeFormat.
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
     * Types 13, 14 and 15 (Author, CreatedDate, Options) depend only on the display flag. Any
     * other type also needs a non-null value.
     */
    public static boolean canDisplayField(@NonNull DataItemFieldInfo field) {
        boolean canDisplay = false;
        switch (field.getFieldType()) {
            case 13:
            case 14:
            case 15:
                canDisplay = field.display();
                break;
            default:
                canDisplay = field.display() && field.getValue() != null;
                break;
        }
        return canDisplay;
    }

    /**
     * Display name for a field type code. It is never null; unknown codes give "<UnknownType>".
     */
    @NonNull
    public static String getFieldTypeAsString(int fieldType) {
        String fieldTypeString;
        switch (fieldType) {
            case 61953:
                fieldTypeString = "ImageHeader";
                break;
            case 61954:
                fieldTypeString = "ImageList";
                break;
            case 61441:
                fieldTypeString = "TextTitle";
                break;
            case 61442:
                fieldTypeString = "TextSubtitle";
                break;
            case 61955:
                fieldTypeString = "ImageHeaderList";
                break;

            case 0:
                fieldTypeString = "Text";
                break;
            case 1:
                fieldTypeString = "Number";
                break;
            case 5:
                fieldTypeString = "Barcode";
                break;
            case 11:
                fieldTypeString = "Date";
                break;
            case 3:
                fieldTypeString = "File";
                break;
            case 2:
                fieldTypeString = "Image";
                break;
            case 9:
                fieldTypeString = "VoiceRecord";
                break;
            case 7:
                fieldTypeString = "Location";
                break;
            case 8:
                fieldTypeString = "Address";
                break;
            case 6:
                fieldTypeString = "VideoUrl";
                break;
            case 12:
                fieldTypeString = "Comment";
                break;
            case 18:
                fieldTypeString = "Rating";
                break;
            case 4:
                fieldTypeString = "Choice";
                break;
            case 19:
                fieldTypeString = "HTML";
                break;

            case 13:
                fieldTypeString = "Author";
                break;
            case 21:
                fieldTypeString = "AuthorEmail";
                break;
            case 20:
                fieldTypeString = "AuthorUserName";
                break;
            case 22:
                fieldTypeString = "AuthorPhoto";
                break;
            case 14:
                fieldTypeString = "CreatedDate";
                break;
            case 15:
                fieldTypeString = "Options";
                break;
            case 34:
                fieldTypeString = "Like";
                break;
            case 35:
                fieldTypeString = "Bookmark";
                break;
            case 36:
                fieldTypeString = "Share";
                break;
            case 37:
                fieldTypeString = "Views";
                break;

            case 31:
                fieldTypeString = "Commerce";
                break;

            case 30:
                fieldTypeString = "Call";
                break;
            default:
                fieldTypeString = "<UnknownType>";
                break;
        }

        return fieldTypeString;
    }

    /**
     * Returns a new list, empty when srcs is null or nothing matches. Input order is kept.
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

    /**
     * Derived from isSupportedBarcodeFormat in enum declaration order, so changing that switch
     * changes this list.
     */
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
     * True exactly when correctYoutubeUrl finds an id, so the same 11-character rule applies.
     */
    public static boolean isYoutubeUrl(final String src) {
        return !TextUtils.isEmpty(correctYoutubeUrl(src));
    }
}
