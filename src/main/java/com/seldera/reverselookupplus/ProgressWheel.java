/*
 * Draws a three-quarter arc whose start angle follows the uptime clock, and redraws itself about
 * every 16 ms while it is visible, so it needs no animator or timer. The colour comes from the
 * theme's colorPrimary and the stroke is 4 dp wide.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The app's own spinning indicator: an arc in the theme's primary colour that turns while it is
 * shown.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        paint.setColor(typedValue.data);
        paint.setStyle(Paint.Style.STROKE);
        // The width in pixels is 4 dp times the display density, for example 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting the bounds by the stroke width keeps the outer half of the stroke inside the
        // view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The start angle advances one degree per 3 ms of uptime, a full turn every 1080 ms. At an
        // uptime of 1500 ms it is 500 % 360 = 140 degrees. The sweep is always 270 degrees.
        canvas.drawArc(bounds, (SystemClock.uptimeMillis() / 3) % 360, 270, false, paint);
        // Only a visible wheel schedules its next frame. Once hidden, the redraw loop stops until
        // the view draws again.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(16);
        }
    }
}
