/*
 * An edit text that, when its attribute enables it and it holds text, draws a ruled line under
 * each text line. The lines use the underline color while focused and gray otherwise. Attributes
 * are read once in the constructor, and onDraw draws the lines before the parent draws the text,
 * so the text sits on top.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.alradex.android.R;

/**
 * Class deals with drawing guide lines at the background.
 */
public class NoteEditText extends AppCompatEditText {
    private Paint linePaint;
    private Rect clipBounds;
    private int unfocusedColor;
    private int underlineColor;
    private boolean showUnderline;

    public NoteEditText(Context context){
        this(context, null);
    }

    public NoteEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        // showUnderline defaults to false, so no lines appear unless the attribute enables them;
        // the underline color defaults to the theme's accent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NoteEditText, defStyle, 0);
        showUnderline = a.getBoolean(R.styleable.NoteEditText_block_showUnderline, false);
        underlineColor = a.getColor(R.styleable.NoteEditText_block_underlineColor, resolveAccentColor(context));
        setHint(a.getString(R.styleable.NoteEditText_block_hintResId));
        unfocusedColor = ContextCompat.getColor(context, android.R.color.darker_gray);
        a.recycle();

        clipBounds = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setAlpha(50);
        linePaint.setColor(underlineColor);
    }

    /**
     * Reads colorAccent from the context's theme, with a fixed fallback color when it isn't
     * defined.
     */
    private int resolveAccentColor(@NonNull Context context){
        TypedValue typedValue = new TypedValue();
        int[] attrs = {R.attr.colorAccent};
        TypedArray a = context.obtainStyledAttributes(typedValue.data, attrs);
        final int color = a.getColor(0, Color.parseColor("#333333"));
        a.recycle();
        return color;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Nothing extra is drawn for empty text, so the hint shows without lines.
        if (showUnderline && !TextUtils.isEmpty(getText())) {

            if (isFocused()) {
                linePaint.setColor(underlineColor);
            } else {
                linePaint.setColor(unfocusedColor);
            }

            // getLineBounds returns the first line's baseline and fills clipBounds, whose left and
            // right set the horizontal span of every line drawn.
            int firstBaseline = getLineBounds(0, clipBounds);
            int height = getLineHeight();
            int count = getLineCount();

            // for blank area
            if (count < 1){
                // When the layout has no lines yet, as many lines as fit in the view are drawn: a
                // 200 px view with 20 px lines gives 10.
                count = getHeight() / height;
            }

            // draw lines
            for (int i = 0; i < count; i++) {
                // Baselines are spaced by the line height, so a first baseline of 40 and a height
                // of 20 put three lines at 40, 60 and 80.
                final int baseline = firstBaseline + i * height;
                canvas.drawLine(clipBounds.left, baseline, clipBounds.right, baseline, linePaint);
            }
        }
        super.onDraw(canvas);
    }
}
