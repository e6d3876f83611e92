package widget.view.label;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A badge label laid over a target view: a(View) puts the target in a FrameLayout at its place and
 * the badge on top of it. f is the text size and g the padding in pixels, applied by c() and a().
 */
public class CutDurationView extends TextView {
    public int f;
    public int g;

    public CutDurationView(Context context) {
        super(context);
    }

    public void updateText(String text) {
        setText(text);
    }

    public void a(String text) {
        setText(text);
    }

    public void a(int color) {
        setBackgroundColor(color);
    }

    public void a(View target) {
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

    public void b(int gravity) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
        requestLayout();
    }

    public void c() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
    }

    public void a() {
        setPadding(g, g, g, g);
    }
}
