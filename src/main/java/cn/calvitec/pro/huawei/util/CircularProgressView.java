/*
 * Draws a grey full ring and over it a blue arc sweeping progress percent of 360 degrees clockwise
 * from the top; setProgress stores the value and requests a redraw.
 */
package cn.calvitec.pro.huawei.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Ring whose arc shows the progress, 0 to 100, clockwise from the top. */
public class CircularProgressView extends View {

    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by half of it so the
        // stroke stays in the view: 100x100 gives stroke 10 and oval 5..95.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        // -90 degrees is the top; the division is in float, so progress 1 sweeps 3.6 degrees and
        // 50 sweeps 180.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
