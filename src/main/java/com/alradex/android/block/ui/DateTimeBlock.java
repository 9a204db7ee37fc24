/*
 * Shows a date string as text in one of four styles: human readable, locale medium date, time ago,
 * or a custom pattern. Style and pattern come from XML attributes or setStyle, and the text stays
 * empty until setDate is called. Strings that cannot be parsed as ISO 8601 are shown unchanged.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.alradex.android.R;
import com.alradex.android.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeBlock extends LabelBlock {

    public static final int STYLE_HUMAN_READABLE = 0;
    public static final int STYLE_LOCALE = 1;
    public static final int STYLE_SOCIAL = 2;
    public static final int STYLE_CUSTOM = 3;

    private int style;
    private String format;

    public DateTimeBlock(Context context) {
        this(context, null);
    }

    public DateTimeBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super.arrangeBlock(context, attrs, defStyleAttr);

        // The block_style attribute defaults to human readable when absent, and a missing
        // block_format gives a null pattern.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DateTimeBlock, defStyleAttr, 0);
        setStyle(a.getInteger(R.styleable.DateTimeBlock_block_style, STYLE_HUMAN_READABLE),
                a.getString(R.styleable.DateTimeBlock_block_format));
        a.recycle();

        // Clears any text taken from XML, so nothing shows before the first setDate.
        setText(null);
    }

    /**
     * Resets the pattern to null, so STYLE_CUSTOM set this way falls back to the locale style on
     * the next setDate.
     */
    public void setStyle(int style) {
        setStyle(style, null);
    }

    public void setStyle(int style, String format) {
        this.style = style;
        this.format = format;
    }

    public void setDate(@NonNull String date) {
        // Style values outside 0 to 3 match no case and leave the current text unchanged.
        switch (style) {
            case STYLE_HUMAN_READABLE: {
                setText(DateTimeUtils.getHumanReadableDate(date));
                break;
            }

            case STYLE_LOCALE: {
                Date parsed = DateTimeUtils.parseISO8601DateTime(date);
                setText(parsed != null ? DateFormat.getMediumDateFormat(getContext()).format(parsed) : date);
                break;
            }

            case STYLE_SOCIAL: {
                Date parsed = DateTimeUtils.parseISO8601DateTime(date);
                if (parsed != null) {
                    setText(DateTimeUtils.getTimeAgo(parsed.getTime(), getContext()));
                } else {
                    setText(date);
                }
                break;
            }

            case STYLE_CUSTOM: {
                // With no pattern the style is switched to STYLE_LOCALE for good, and the
                // recursive call then takes the locale branch, so it recurses only once.
                if (TextUtils.isEmpty(format)) {
                    style = STYLE_LOCALE;
                    setDate(date);
                } else {
                    Date parsed = DateTimeUtils.parseISO8601DateTime(date);
                    if (parsed != null) {
                        // Formats with the device's default locale, so a pattern such as "EEE, d
                        // MMM" renders day and month names in that language.
                        setText(new SimpleDateFormat(format, Locale.getDefault()).format(parsed));
                    } else {
                        setText(date);
                    }
                }
                break;
            }
        }
    }
}
