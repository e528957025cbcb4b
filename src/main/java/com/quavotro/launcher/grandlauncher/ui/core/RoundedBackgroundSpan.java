/*
 * Draws a span of text as a round badge: a border shape, a filled background inside it, and the
 * text centred over both. draw measures the glyph bounds of the spanned text and builds the shapes
 * from that height plus the inner padding. getSize reserves a width from the paint's text size
 * instead. The two sizes are computed independently of each other.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private final float borderThickness;
    private final int borderColor;
    private final int backgroundColor;
    private final int textColor;
    private final float innerPadding;

    public RoundedBackgroundSpan(int backgroundColor, int borderColor, int textColor, float borderThickness, float innerPadding) {
        super();
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.borderThickness = borderThickness;
        this.innerPadding = innerPadding;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Rect rect = new Rect();
        int textHeight;
        float cornersRadius, rectWidth;

        // get text bounds
        paint.getTextBounds(text.toString(), start, end, rect);
        textHeight = rect.height();
        // Width is the glyph height plus padding on both sides, the same as the drawn height. With
        // the corner radius at half of it the shape is a circle, so longer text overflows it. For
        // example, a text height of 20 and padding of 4 give 28 wide with radius 14.
        rectWidth = textHeight + innerPadding * 2;
        cornersRadius = rectWidth / 2;


        // draw border
        paint.setColor(borderColor);
        // The border goes first and is grown by borderThickness on every side, so the background
        // drawn over it leaves only a ring of border colour showing.
        canvas.drawRoundRect(
                x - borderThickness,
                rect.top + y - innerPadding - borderThickness,
                x + rectWidth + borderThickness,
                rect.bottom + y + innerPadding + borderThickness,
                cornersRadius + borderThickness,
                cornersRadius + borderThickness, paint);

        // draw background
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(
                x,
                rect.top + y - innerPadding,
                x + rectWidth,
                rect.bottom + y + innerPadding,
                cornersRadius,
                cornersRadius,
                paint
        );

        // draw text
        paint.setColor(textColor);
        // The text starts at x plus half of the width it leaves free, which centres it; it keeps
        // the original baseline y.
        canvas.drawText(
                text, start, end,
                x + (rectWidth - paint.measureText(text, start, end)) / 2,
                y,
                paint
        );
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float textSize = paint.getTextSize();
        // The reserved width depends only on text size and padding, not on the text, and fm is
        // left unchanged. For example, a text size of 30 and padding of 4 reserve 38 px.
        return (int) (textSize + innerPadding * 2);
    }
}
