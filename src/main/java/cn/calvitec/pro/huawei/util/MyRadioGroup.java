/*
 * Keeps a single checked RadioButton among all buttons nested at any depth under the layout. After
 * inflation, listenToButtons walks the tree once and gives each button a click listener that calls
 * check. check walks the tree again, checking the button with the id and unchecking the rest, then
 * records the id and notifies the listener only when it changed.
 */
package cn.calvitec.pro.huawei.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Single choice among the RadioButtons anywhere below it (RadioGroup only handles its direct
 * children). A click on a button does the same as check.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener listener;
    private int checkedId = View.NO_ID;

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void check(int id) {
        // The tree is updated before the same-id return, so clicking the checked button again
        // re-applies the state without a notification.
        setChecked(this, id);
        if (id == checkedId) {
            return;
        }
        checkedId = id;
        if (listener != null) {
            listener.onCheckedChanged(this, id);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only buttons present when inflation finishes get the click listener; ones added later
        // follow check but do not trigger it.
        listenToButtons(this);
    }

    private void setChecked(View view, int id) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(view.getId() == id);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChecked(group.getChildAt(i), id);
            }
        }
    }

    private void listenToButtons(View view) {
        if (view instanceof RadioButton) {
            // Replaces any click listener the button already had.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(v.getId());
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listenToButtons(group.getChildAt(i));
            }
        }
    }
}
