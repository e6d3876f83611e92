package widget.view.label;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A badge label laid over a target view: bindTarget puts the target in a FrameLayout at its place
 * and the badge on top of it. textSizePx and paddingPx are applied by applyTextSize and applyPadding.
 */
public class CutDurationView extends TextView {
    public int textSizePx;
    public int paddingPx;

    public CutDurationView(Context context) {
        super(context);
    }

    public void updateText(String text) {
        setText(text);
    }

    public void setLabelColor(int color) {
        setBackgroundColor(color);
    }

    public void bindTarget(View target) {
        if (getParent() != null) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(frame, index, params);
    }

    public void setLabelGravity(int gravity) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
        requestLayout();
    }

    public void applyTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    public void applyPadding() {
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }
}
