/*
 * Draws a circular progress ring: a faint full track with an arc over it, whose extent depends on
 * progress. setProgress and setRunning each store the new value and invalidate, so the next onDraw
 * reflects it. While progress is negative but not -2 and running is true, every onDraw requests
 * another frame, so the arc keeps turning until setRunning(false).
 */
package com.norvovex.loader.code;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * The logo ring: 0 to 100 draws that share of the ring, -1 a turning arc of unknown progress and
 * -2 the full ring of a ready update.
 */
public final class RingView extends View {
    public final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public int progress = -1;
    public boolean running;

    public RingView(Context context) {
        super(context);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x40a4a2a1);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(0xffe77f70);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setRunning(boolean running) {
        this.running = running;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is 6% of the smaller side, and the oval is inset by that much on every side
        // so the thick stroke stays inside the view. A 200 by 200 view gives a 12 px stroke and an
        // oval from 12 to 188.
        float stroke = Math.min(getWidth(), getHeight()) * 0.06f;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawOval(bounds, track);
        if (progress == -2) {
            canvas.drawOval(bounds, arc);
        } else if (progress >= 0) {
            // Angles start at -90, the top, and run clockwise at 3.6 degrees per percent. So 25
            // sweeps 90 degrees, and anything above 100 is capped at 360.
            canvas.drawArc(bounds, -90, 3.6f * Math.min(progress, 100), false, arc);
        } else {
            // One turn every 1.2 s while running.
            float start = running ? (SystemClock.uptimeMillis() % 1200) * 0.3f : 0;
            canvas.drawArc(bounds, start - 90, 90, false, arc);
            if (running) postInvalidateOnAnimation();
        }
    }
}
