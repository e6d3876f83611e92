/*
 * Draws the strings as rows a third of the view high, centred on the selected one and shifted by
 * offset during a drag. On touch, moves add to offset; each time it passes half a row, the
 * selection steps to the neighbour and offset loses one row, stopping at the list's ends. On lift,
 * a tap picks the tapped row instead, offset resets, and the listener gets the selected text.
 */
package cn.calvitec.pro.huawei.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker of texts: the selected one in the middle, its neighbours above and below.
 * Dragging moves the selection, tapping a row picks it; the pick goes to the listener.
 */
public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private List<String> data = new ArrayList<String>();
    private int selected;
    /**
     * Drag shift in pixels, held near -h/2..h/2 by the stepping loops except at the list's ends,
     * where it can grow.
     */
    private float offset;
    private float downY;
    private float lastY;
    private boolean dragged;
    private OnSelectListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        // The caller's list itself is kept, so later changes to it show at the next draw.
        this.data = data;
        selected = 0;
        invalidate();
    }

    public void setSelected(String text) {
        // Matches by equals and takes the first match; unknown text leaves the selection
        // unchanged.
        int i = data.indexOf(text);
        if (i >= 0) {
            selected = i;
            offset = 0;
            invalidate();
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = rowHeight();
        paint.setTextSize(h / 2);
        for (int i = 0; i < data.size(); i++) {
            // With height 300 each row is 100, so item 3 with item 2 selected and no offset is
            // centred at 250.
            float y = getHeight() / 2f + (i - selected) * h + offset;
            if (y > -h && y < getHeight() + h) {
                paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
                // The baseline sits a sixth of a row below the row centre, for text half a row
                // tall.
                canvas.drawText(data.get(i), getWidth() / 2f, y + h / 6, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float h = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Once the finger has left the down point by more than a quarter row, the gesture
                // counts as a drag until the next DOWN.
                dragged |= Math.abs(event.getY() - downY) > h / 4;
                // A downward drag past half a row selects the earlier item: offset 60 with rows of
                // 100 becomes item - 1 with offset -40.
                while (offset > h / 2 && selected > 0) {
                    selected--;
                    offset -= h;
                }
                while (offset < -h / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += h;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    // For a tap the row comes from the tap's distance to the centre: y 280 in a
                    // 300-high view gives round(1.3) = 1, the next item.
                    int row = selected + Math.round((event.getY() - getHeight() / 2f) / h);
                    selected = Math.max(0, Math.min(data.size() - 1, row));
                }
                offset = 0;
                invalidate();
                // An empty list has no text at index 0, so the listener is skipped.
                if (listener != null && !data.isEmpty()) {
                    listener.onSelect(data.get(selected));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
