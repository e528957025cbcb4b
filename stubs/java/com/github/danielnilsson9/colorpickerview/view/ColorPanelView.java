// Stand-in for ColorPanelView of the library com.github.danielnilsson9:colorpickerview, which no
// registry serves here; written from ColorPickerActivity's calls, not from the library's code.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed panel showing one colour.
 */
public class ColorPanelView extends View {

    private final float border = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint();
    private int color = Color.BLACK;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left + border / 2, top + border / 2, right - border / 2, bottom - border / 2, paint);
    }
}
