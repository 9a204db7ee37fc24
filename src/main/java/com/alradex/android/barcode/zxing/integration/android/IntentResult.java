package com.alradex.android.barcode.zxing.integration.android;

/**
 * The outcome of a barcode scan: the decoded contents and the name of its format (a
 * com.google.zxing.BarcodeFormat name such as "EAN_13"), either null when the scanner sent none.
 */
public final class IntentResult {
    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    @Override
    public String toString() {
        return String.format("Format: %s, Contents: %s", formatName, contents);
    }
}
