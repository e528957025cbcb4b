/*
 * Draws a battery percentage as bold centered text over a filled rectangle, with an optional black
 * stroked outline under the text. The setters store the percentage, the colors and the outline
 * flag, and they invalidate only when a value changes. Both setPercentage and onBoundsChange call
 * updateTextSize, which caches the text size, the baseline and the background rectangle. draw then
 * reuses that cached state, and it draws nothing while the drawable is invisible, its bounds are
 * empty, or it has no text.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BatteryPercentageDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF backgroundBounds = new RectF();
    private String text = "";
    private int alpha = 255;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.BLACK;
    /**
     * Y of the text baseline, set by updateTextSize so that the glyphs' ink is centered on the
     * vertical center of the bounds.
     */
    private float baseline;
    private boolean outlineEnabled;

    public BatteryPercentageDrawable() {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (!isVisible() || bounds.isEmpty() || text.isEmpty()) {
            return;
        }

        // The text is centered at 45.5% of the width, not at the middle; updateTextSize uses the
        // same factor, so the background rectangle sits under the text.
        float centerX = bounds.left + bounds.width() * .455f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // Scales the color's own alpha by the drawable alpha; for example, a background alpha of
        // 200 with a drawable alpha of 128 gives 200*128/255 = 100.
        paint.setAlpha(Color.alpha(backgroundColor) * alpha / 255);
        canvas.drawRect(backgroundBounds, paint);

        // The outline is the same text drawn as a stroke before the fill, so the fill covers the
        // inner half of the stroke and only a black rim stays visible; its width is 6% of the
        // height, and at least 1px.
        if (outlineEnabled) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(1f, bounds.height() * .06f));
            paint.setColor(Color.BLACK);
            paint.setAlpha(alpha);
            canvas.drawText(text, centerX, baseline, paint);
        }

        // The style must be reset because the outline pass leaves the shared paint in STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setAlpha(Color.alpha(textColor) * alpha / 255);
        canvas.drawText(text, centerX, baseline, paint);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        updateTextSize();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setColors(int textColor, int backgroundColor) {
        if (this.textColor == textColor && this.backgroundColor == backgroundColor) {
            return;
        }

        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        invalidateSelf();
    }

    public void setOutlineEnabled(boolean outlineEnabled) {
        if (this.outlineEnabled == outlineEnabled) {
            return;
        }

        this.outlineEnabled = outlineEnabled;
        invalidateSelf();
    }

    public void setPercentage(int percentage) {
        // Values outside 0..100, such as -1, become empty text, which hides the drawable.
        String value = percentage >= 0 && percentage <= 100 ? String.valueOf(percentage) : "";
        if (text.equals(value)) {
            return;
        }

        text = value;
        updateTextSize();
        invalidateSelf();
    }

    private void updateTextSize() {
        Rect bounds = getBounds();
        // Skipped until both bounds and text exist; because both callers run it again later, the
        // cache is filled once both are present.
        if (bounds.isEmpty() || text.isEmpty()) {
            return;
        }

        // Starts at 80% of the height, then shrinks in proportion if the text is wider than 72% of
        // the width; for example, bounds of 100x40 give size 32, and if "100" measures 90px the
        // size becomes 32*72/90 = 25.6.
        float textSize = bounds.height() * .8f;
        paint.setTextSize(textSize);

        float textWidth = paint.measureText(text);
        float maxTextWidth = bounds.width() * .72f;
        if (textWidth > maxTextWidth) {
            paint.setTextSize(textSize * maxTextWidth / textWidth);
        }

        paint.getTextBounds(text, 0, text.length(), textBounds);
        float centerX = bounds.left + bounds.width() * .455f;
        // Subtracting the ink bounds' center, which is negative above the baseline, centers the
        // visible glyphs rather than the font's ascent and descent.
        baseline = bounds.exactCenterY() - textBounds.exactCenterY();

        // The background reaches 2.5% of the width past each side of the measured text, and 4% of
        // the height above and below its ink.
        float halfWidth = paint.measureText(text) / 2f + bounds.width() * .025f;
        float paddingY = bounds.height() * .04f;
        backgroundBounds.set(
                centerX - halfWidth,
                baseline + textBounds.top - paddingY,
                centerX + halfWidth,
                baseline + textBounds.bottom + paddingY
        );
    }
}
