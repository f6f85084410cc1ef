/*
 * Draws three rings between the core's edge and half the shorter side, spaced a third of a cycle
 * apart. While running, each frame advances ringStep and asks for the next frame in 30 ms, so the
 * rings grow and fade outward. stop resets the step, and each setter redraws at once.
 */
package com.britevel.sam.imoosho.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.britevel.sam.imoosho.R;

/**
 * Searching/connecting animation: a core circle with a warning text and rings that spread out
 * from it while started.
 */
public class CustomCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int coreColor;
    private int color;
    private final int textColor;
    private String text_warn = "";
    private boolean running;
    private int ringStep;

    public CustomCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        coreColor = ContextCompat.getColor(context, R.color.searching_core);
        color = ContextCompat.getColor(context, R.color.searching);
        textColor = ContextCompat.getColor(context, R.color.white);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText_warn(String text_warn) {
        this.text_warn = text_warn;
        invalidate();
    }

    public void setCoreColor(int coreColor) {
        this.coreColor = coreColor;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void start() {
        running = true;
        invalidate();
    }

    public void stop() {
        running = false;
        ringStep = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The core radius is half the largest radius that fits, so a 200 by 300 view gives an
        // outer radius of 100 and a core of 50.
        float core = Math.min(cx, cy) / 2f;
        paint.setColor(color);
        for (int i = 0; i < 3; i++) {
            // Each ring's phase cycles every 60 steps, at offsets 0, 20 and 40. With a core of 50
            // and ringStep 10, the first ring has radius 50 + 50*10/60, about 58.3.
            float radius = core + (Math.min(cx, cy) - core) * (((ringStep + i * 20) % 60) / 60f);
            // Alpha falls from 255 at the core's edge to 0 at the outer radius, and max with 1
            // avoids dividing by zero in an empty view.
            paint.setAlpha(255 - (int) (255 * (radius - core) / Math.max(1f, Math.min(cx, cy) - core)));
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setAlpha(255);
        paint.setColor(coreColor);
        canvas.drawCircle(cx, cy, core, paint);
        paint.setColor(textColor);
        paint.setTextSize(core / 3f);
        canvas.drawText(text_warn, cx, cy + paint.getTextSize() / 3f, paint);
        if (running) {
            ringStep++;
            postInvalidateDelayed(30);
        }
    }
}
