/*
 * Draws a light grey full ring and over it a blue arc that starts at twelve o'clock and sweeps
 * value * 3.6 degrees, with the whole-number percent centred inside. setValue stores the value and
 * invalidates, so each change leads to a fresh onDraw.
 */
package com.soltelin.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise for a 0-100 value, with the percent in its middle.
 */
public class CircleProgress extends View {
    private float value;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by it so the thick
        // stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.argb(255, 0, 170, 255));
        // For example, a value of 50 sweeps 180 degrees clockwise from the top.
        canvas.drawArc(oval, -90, value * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of descent plus ascent centres the glyphs vertically; the cast
        // truncates, so 99.9 shows "99%".
        canvas.drawText((int) value + "%", getWidth() / 2f,
                getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
