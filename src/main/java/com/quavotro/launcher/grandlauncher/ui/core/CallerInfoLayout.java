/*
 * Lays out a photo (child 0, an ImageView) above a caller label (child 1, a TextView) and centers
 * the pair vertically within the padded area. onMeasure first measures the label at the full
 * content width, shrinking its text when it holds a single-line phone number, and then gives the
 * photo a square side from the leftover height. onLayout stacks the two views with an 8dp gap,
 * which it drops when the photo is hidden. drawChild clips the photo to a rounded rectangle and
 * strokes a frame using the values from setPhotoFrame, while setCallerLabel switches the label
 * between number mode and multi-line text.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class CallerInfoLayout extends FrameLayout {
    private final Paint photoFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path photoClip = new Path();
    private final RectF photoBounds = new RectF();
    private final TextPaint callerNumberPaint = new TextPaint();
    /**
     * Label text size saved when number mode starts; it is the upper bound for fitting and the
     * size restored when number mode ends.
     */
    private float callerLabelTextSize;
    private boolean callerNumber;
    private float photoCornerRadius;

    public CallerInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts dp to pixels, rounded; for example, 8dp at density 2.75 gives 22px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the saved size if the text already fits; otherwise it searches whole pixel sizes
     * from 1 up to the saved size for the largest that fits in one pixel less than the available
     * width, falling back to 1.
     */
    private float fitCallerNumber(CharSequence text, int availableWidth) {
        callerNumberPaint.setTextSize(callerLabelTextSize);
        float textWidth = Layout.getDesiredWidth(text, callerNumberPaint);
        if (textWidth <= availableWidth) {
            return callerLabelTextSize;
        }

        // Binary search for the largest whole text size that fits the available width.
        int low = 1;
        int high = (int) callerLabelTextSize;
        int fittedSize = low;
        while (low < high) {
            // Rounding the midpoint up keeps the loop moving when low takes the new size; for
            // example, with low 10 and high 11 it tries 11 instead of 10 again.
            int size = (low + high + 1) / 2;
            callerNumberPaint.setTextSize(size);
            if (Layout.getDesiredWidth(text, callerNumberPaint) <= availableWidth - 1) {
                fittedSize = low = size;
            } else {
                high = size - 1;
            }
        }
        return fittedSize;
    }

    private int gap() {
        return dp(8);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only an ImageView with a drawable, a nonzero size and a positive frame stroke gets the
        // rounded clip and frame, so a zero stroke width also turns off the rounded corners.
        if (!(child instanceof ImageView)
                || ((ImageView) child).getDrawable() == null
                || child.getWidth() <= 0
                || child.getHeight() <= 0
                || photoFramePaint.getStrokeWidth() <= 0) {
            return super.drawChild(canvas, child, drawingTime);
        }

        photoBounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        // The radius is capped at half the shorter side; for example, a radius of 40 on a 60x60
        // photo becomes 30, which is a circle.
        float radius = Math.min(photoCornerRadius, Math.min(photoBounds.width(), photoBounds.height()) / 2f);
        photoClip.reset();
        photoClip.addRoundRect(photoBounds, radius, radius, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(photoClip);
        boolean changed = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        // A stroke is centered on its path, so insetting by half its width keeps the whole frame
        // inside the photo, with the corner radius reduced to match.
        float strokeInset = photoFramePaint.getStrokeWidth() / 2f;
        photoBounds.inset(strokeInset, strokeInset);
        float strokeRadius = Math.max(0f, radius - strokeInset);
        canvas.drawRoundRect(photoBounds, strokeRadius, strokeRadius, photoFramePaint);
        return changed;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ImageView photo = (ImageView) getChildAt(0);
        View callerLabel = getChildAt(1);
        int photoSide = photo.getMeasuredHeight();
        boolean showPhoto = photo.getDrawable() != null && photoSide > 0;
        int contentHeight = callerLabel.getMeasuredHeight()
                + (showPhoto ? photoSide + gap() : 0);
        int contentTop = getPaddingTop()
                + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - contentHeight) / 2);
        // The photo is centered in the full width, ignoring horizontal padding, while the label
        // spans only the padded width.
        int photoLeft = (getWidth() - photoSide) / 2;
        photo.layout(photoLeft, contentTop, photoLeft + photoSide, contentTop + photoSide);
        int labelTop = contentTop + (showPhoto ? photoSide + gap() : 0);
        callerLabel.layout(getPaddingLeft(), labelTop, getWidth() - getPaddingRight(),
                labelTop + callerLabel.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = Math.max(0, parentWidth - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, parentHeight - getPaddingTop() - getPaddingBottom());

        View photo = getChildAt(0);
        TextView callerLabel = (TextView) getChildAt(1);
        int labelWidth = contentWidth - callerLabel.getCompoundPaddingLeft() - callerLabel.getCompoundPaddingRight();
        // Fitting runs before measuring so that the measured height reflects the shrunk size;
        // labelWidth excludes the label's own compound padding.
        if (callerNumber && labelWidth > 1) {
            callerNumberPaint.set(callerLabel.getPaint());
            float textSize = fitCallerNumber(callerLabel.getText(), labelWidth);
            if (callerLabel.getTextSize() != textSize) {
                callerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        callerLabel.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        int availableForPhoto = contentHeight - callerLabel.getMeasuredHeight() - gap();
        // The side is the smallest of half the content width, 256dp, and the height left after the
        // label and gap; for example, content of 400x600 with a 100px label and a 22px gap gives
        // min(200, 704, 478) = 200.
        int photoSide = Math.min(Math.min(contentWidth / 2, dp(256)), availableForPhoto);
        photoSide = Math.max(0, photoSide);
        // Photos smaller than 24dp are dropped entirely, and onLayout then also skips the gap.
        if (photoSide < dp(24)) {
            photoSide = 0;
        }
        photo.measure(
                MeasureSpec.makeMeasureSpec(photoSide, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(photoSide, MeasureSpec.EXACTLY));
        setMeasuredDimension(parentWidth, parentHeight);
    }

    public void setCallerLabel(String text, boolean isPhoneNumber) {
        TextView callerLabel = (TextView) getChildAt(1);
        // The size is saved or restored only when the mode changes, so a repeated number-mode call
        // cannot save an already shrunk size as the original.
        if (this.callerNumber != isPhoneNumber) {
            this.callerNumber = isPhoneNumber;
            if (isPhoneNumber) {
                callerLabelTextSize = callerLabel.getTextSize();
                callerLabel.setMaxLines(1);
            } else {
                callerLabel.setMaxLines(Integer.MAX_VALUE);
                callerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, callerLabelTextSize);
            }
        }
        callerLabel.setText(text);
    }

    public void setPhotoFrame(float radius, float strokeWidth, int strokeColor) {
        photoCornerRadius = radius;
        photoFramePaint.setStyle(Paint.Style.STROKE);
        photoFramePaint.setStrokeWidth(strokeWidth);
        photoFramePaint.setColor(strokeColor);
        invalidate();
    }
}
