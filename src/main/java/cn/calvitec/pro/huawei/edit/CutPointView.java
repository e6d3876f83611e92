/*
 * Draws a row of thin white markers over a horizontal ruler, one for each integer in points.
 * onMeasure stores the measured size in width and height, and onDraw uses those fields to place
 * each marker, so markers cannot line up until a measure pass has run. Callers read or edit the
 * live list through getAllPoints and removePointAt.
 */
package cn.calvitec.pro.huawei.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class CutPointView extends View {
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int width, height;
    public CutPointView(Context context) {
        super(context);
    }

    public CutPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CutPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArrayList<Integer> points = new ArrayList<Integer>();

    /**
     * Removes by position, not by value, because the int argument selects List.remove(int); an
     * index outside the list throws, and invalidate schedules a redraw.
     */
    public void removePointAt(int index) {
        points.remove(index);
        invalidate();
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after something else
     * invalidates the view.
     */
    public ArrayList<Integer> getAllPoints() {
        return points;
    }

    @Override
    public void onDraw(Canvas canvas) {

        paint.setColor(0xFFFFFFFF);

        for (int i : points) {
            int ruleWidth = width - getPaddingStart()- getPaddingEnd();
            // Marks scale over 101 steps with integer division: with a 1020 px width and 10 px
            // padding on each side, ruleWidth is 1000, and mark 50 gives offset 50000 / 101 = 495,
            // so its rectangle spans x 505 to 515.
            int offset = ruleWidth * i / 101;

            Log.v("CutPointView", "onDraw : offset " + offset + ",mark " + i  +
                    ",ruleWidth " + ruleWidth + ",mWidth " +
                    width + ",mHeight " + height + ",paddingTop " + getPaddingTop() +
                    ",paddingBottom " + getPaddingBottom() + ",getPaddingStart " + getPaddingStart() +
                    ",getPaddingEnd " + getPaddingEnd());

            // The bar is ruleWidth / 100 wide and runs from the top padding down the full measured
            // height, without subtracting the bottom padding.
            canvas.drawRect(getPaddingStart() + offset, getPaddingTop(), ruleWidth / 100 + getPaddingStart() + offset, getPaddingTop() + height, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;
        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(Integer.MAX_VALUE, widthSize);
        } else {
            //Be whatever you want
            width = getSuggestedMinimumWidth();
        }
        this.width = width;

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(Integer.MAX_VALUE, heightSize);
        } else {
            //Be whatever you want
            height = getSuggestedMinimumHeight();
        }
        this.height = height;

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
