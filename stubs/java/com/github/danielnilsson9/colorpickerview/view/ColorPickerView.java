// Stand-in for ColorPickerView and its OnColorChangedListener of the library
// com.github.danielnilsson9:colorpickerview, which no registry serves here; written from
// ColorPickerActivity's calls, not from the library's code.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation/value square beside a hue bar. A touch picks the colour and tells the listener.
 * The alpha set by setColor is kept (there is no alpha slider).
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final float hueBarWidth = 30 * density;
    private final float spacing = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectSatVal = new RectF();
    private final RectF rectHue = new RectF();
    private final float[] hsv = {0f, 0f, 0f};
    private int alpha = 0xff;
    private boolean trackingHue;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null)
            listener.onColorChanged(getColor());
    }

    /** Takes the given width; the height makes the saturation/value area square. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int square = (int) (width - getPaddingLeft() - getPaddingRight() - hueBarWidth - spacing);
        int height = resolveSize(Math.max(square, 0) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
        rectHue.set(right - hueBarWidth, top, right, bottom);
        rectSatVal.set(left, top, rectHue.left - spacing, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rectSatVal.width() <= 0 || rectSatVal.height() <= 0)
            return;
        paint.setStyle(Paint.Style.FILL);
        int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setShader(new LinearGradient(rectSatVal.left, 0, rectSatVal.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(rectSatVal, paint);
        paint.setShader(new LinearGradient(0, rectSatVal.top, 0, rectSatVal.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(rectSatVal, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, rectHue.top, 0, rectHue.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(rectHue, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        float x = rectSatVal.left + hsv[1] * rectSatVal.width();
        float y = rectSatVal.top + (1f - hsv[2]) * rectSatVal.height();
        canvas.drawCircle(x, y, 6 * density, paint);
        paint.setColor(Color.BLACK);
        float yHue = rectHue.top + (1f - hsv[0] / 360f) * rectHue.height();
        canvas.drawRect(rectHue.left - density, yHue - 2 * density, rectHue.right + density, yHue + 2 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackingHue = x >= rectHue.left - spacing / 2;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        if (trackingHue) {
            hsv[0] = 360f * (1f - fraction(y, rectHue.top, rectHue.height()));
        } else {
            hsv[1] = fraction(x, rectSatVal.left, rectSatVal.width());
            hsv[2] = 1f - fraction(y, rectSatVal.top, rectSatVal.height());
        }
        invalidate();
        if (listener != null)
            listener.onColorChanged(getColor());
        return true;
    }

    private static float fraction(float position, float start, float length) {
        return length > 0 ? Math.max(0f, Math.min(1f, (position - start) / length)) : 0f;
    }
}
