/*
 * Holds a Mode and a progress fraction and repaints after each change. onDraw fits a square ring
 * with an 8 dp stroke into the centre of the view. In Upgrade mode it draws a full background
 * ring, then an arc clockwise from the top over progress × 360 degrees, then the whole percentage
 * as text. Every other mode draws one full ring in the colour that modeColor gives for that mode.
 */
package com.alrenia.agency.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring of the Bluetooth upgrade screen. In Upgrade mode the ring fills clockwise with the
 * progress and the percentage is written under its centre; in the other modes the whole ring takes
 * the mode's colour.
 */
public class PercentageView extends View {

    /**
     * 升级界面的各个状态
     */
    public enum Mode {
        Connecting, ReConnecting, DisConnect, Upgrade, Failure, Connected, Last, ReStart, Empty
    }

    /**
     * In Empty mode a plain light grey ring is drawn until another mode is set.
     */
    private Mode mMode = Mode.Empty;
    private float mPercentage = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public PercentageView(Context context) {
        super(context);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(Mode mode) {
        mMode = mode;
        if (mode == Mode.Upgrade) {
            // Entering Upgrade restarts the bar at 0. Other modes keep the old value, which only
            // Upgrade draws.
            mPercentage = 0;
        }
        invalidate();
    }

    /**
     * 进度，0到1
     */
    public void setPercentage(float percentage) {
        // The value is clamped to 0..1, so 1.3 draws a full ring and -0.2 an empty one.
        mPercentage = Math.max(0, Math.min(1, percentage));
        invalidate();
    }

    private int modeColor() {
        // DisConnect and Failure share one colour and Connected and Last another. Empty is light
        // grey, and Connecting, ReConnecting, Upgrade and ReStart take the default.
        switch (mMode) {
            case DisConnect:
            case Failure:
                return Color.parseColor("#F44336");
            case Connected:
            case Last:
                return Color.parseColor("#4CAF50");
            case Empty:
                return Color.LTGRAY;
            default:
                return Color.parseColor("#009688");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 8 * density;
        float size = Math.min(getWidth(), getHeight());
        // The stroke is centred on the oval, so the oval is inset by half a stroke to keep the
        // ring inside the square. For a 300×200 view at density 2: stroke 16, size 200, oval from
        // 58 to 242 across and from 8 to 192 down.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        mRect.set(left, top, left + size - stroke, top + size - stroke);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        if (mMode == Mode.Upgrade) {
            mPaint.setColor(Color.parseColor("#E0E0E0"));
            canvas.drawArc(mRect, 0, 360, false, mPaint);
            mPaint.setColor(modeColor());
            // An angle of -90 is the top of the ring; progress 0.25 sweeps 90 degrees, to the
            // right side.
            canvas.drawArc(mRect, -90, 360 * mPercentage, false, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(18 * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The percentage is truncated, so 0.999 shows 99%. It is drawn with the same paint
            // switched to FILL, one sixth of size above the oval's bottom edge.
            canvas.drawText((int) (mPercentage * 100) + "%", getWidth() / 2f, mRect.bottom - size / 6, mPaint);
        } else {
            mPaint.setColor(modeColor());
            canvas.drawArc(mRect, 0, 360, false, mPaint);
        }
    }
}
