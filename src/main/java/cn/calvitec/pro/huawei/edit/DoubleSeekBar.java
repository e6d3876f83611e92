package cn.calvitec.pro.huawei.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb bar for the kept range of a segment, in percent (0..100). A drag moves the nearer
 * thumb and reports the range to the callback, with type 1 when the finger lifts, else 0.
 */
public class DoubleSeekBar extends View {
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int minValue = 0, maxValue = 100;
    public boolean dragLow;
    public CallBack callBack;

    public interface CallBack {
        void onSeek(int low, int high, int type);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setMinValue(int value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(int value) {
        maxValue = value;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int value = Math.max(0, Math.min(100, (int) ((event.getX() - getPaddingLeft()) * 100 / Math.max(1, width))));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // the nearer thumb; past the high one (or on top of both) the high one moves
            dragLow = value < minValue || value - minValue < maxValue - value;
        }
        if (dragLow) {
            minValue = Math.min(value, maxValue);
        } else {
            maxValue = Math.max(value, minValue);
        }
        invalidate();
        if (callBack != null) {
            callBack.onSeek(minValue, maxValue, event.getAction() == MotionEvent.ACTION_UP ? 1 : 0);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), width = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getHeight() / 2f, low = left + width * minValue / 100, high = left + width * maxValue / 100;
        paint.setStrokeWidth(4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, left + width, y, paint);
        paint.setColor(Color.RED);
        canvas.drawLine(low, y, high, y, paint);
        canvas.drawCircle(low, y, y / 2, paint);
        canvas.drawCircle(high, y, y / 2, paint);
    }
}
