/*
 * Displays a bitmap under a crop frame, lets the user move the frame or resize it by a corner, and
 * cuts that area out of the bitmap. The frame is stored in bitmap pixels. onDraw maps it to view
 * coordinates through the image matrix plus padding, and onTouchEvent maps touch points back
 * through the inverse of that matrix, so both rely on the FIT_CENTER matrix set in the
 * constructor. setImageBitmap resets the frame or keeps initialFrameRect, setRatio animates the
 * frame to a new ratio's initial frame, and moveFrame accepts a drag only if the result stays
 * inside the bitmap and above the minimum size. Errors reach the callbacks on the main thread
 * through handler.
 */
package cn.calvitec.pro.huawei.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import app.crop.CropErrorTask;
import app.crop.animation.AnimationListener;
import app.crop.animation.ValueAnimatorController;
import app.crop.callback.CropCallback;
import app.crop.callback.CropResultCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a bitmap with a crop frame that the user moves by its inside and resizes by its corners.
 * The frame is kept in bitmap pixels, so getActualCropRect needs no mapping.
 */
public class CropImageView extends ImageView {

    /**
     * Aspect ratios as width:height pairs for setRatio; FREE is 0:0, which initialFrame treats as
     * the bitmap's own ratio and moveFrame as no ratio lock.
     */
    public enum CropMode {
        RATIO_4_3(4, 3), RATIO_3_4(3, 4), RATIO_16_9(16, 9), RATIO_9_16(9, 16), SQUARE(1, 1), FREE(0, 0);

        final int x, y;

        CropMode(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * With this mode onDraw adds the two-by-two guide lines at thirds only while touchMode is not
     * 0.
     */
    public enum GuideShowMode {
        SHOW_ON_TOUCH
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cropping = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so the notify methods deliver their error tasks on the UI thread
     * whatever thread calls them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean needsRedraw;
    /**
     * A frame in bitmap pixels that the next setImageBitmap keeps instead of the initial frame.
     */
    public RectF initialFrameRect;

    public Bitmap bitmap;
    /**
     * Null while no bitmap is set; onDraw and onTouchEvent test for that before using it.
     */
    public RectF frame;
    public float ratioX, ratioY;
    public float initialFrameScale = 1.0f;
    /**
     * In view pixels; onTouchEvent maps it to bitmap pixels before moveFrame compares it with the
     * frame's width and height.
     */
    public int minFrameSizeInPx = 50;
    public float handleSizeInPx;
    public GuideShowMode guideShowMode;
    public final ValueAnimatorController animator = new ValueAnimatorController(new DecelerateInterpolator());
    // 0 none, 1 moves the frame, 2 drags the corner given by dragLeft and dragTop
    public int touchMode;
    /**
     * Set on ACTION_DOWN to the nearer edge on each axis, which together name the corner that
     * moveFrame moves in mode 2.
     */
    public boolean dragLeft, dragTop;
    /**
     * Previous touch point in bitmap pixels; ACTION_MOVE uses the difference as the drag step.
     */
    public float lastX, lastY;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER keeps the image matrix a uniform scale plus translation, which onDraw maps
        // the frame through and onTouchEvent inverts.
        setScaleType(ScaleType.FIT_CENTER);
        setHandleSizeInDp(14);
    }

    public void setDebug(boolean debug) {
        needsRedraw = debug;
    }

    public void setGuideShowMode(GuideShowMode mode) {
        guideShowMode = mode;
    }

    public void setMinFrameSizeInPx(int px) {
        minFrameSizeInPx = px;
    }

    public void setHandleSizeInDp(int dp) {
        // For example 14 dp at density 3 gives 42 px; the value is the handle's diameter when
        // drawn and the grab radius on touch.
        handleSizeInPx = dp * getResources().getDisplayMetrics().density;
    }

    public void setInitialFrameScale(float scale) {
        // Takes effect at the next initialFrame call, from setRatio with a bitmap or from
        // setImageBitmap; the current frame is left as it is.
        initialFrameScale = scale;
    }

    public void setCropMode(CropMode mode) {
        setRatio(mode.x, mode.y);
    }

    public void setCustomRatio(int x, int y) {
        setRatio(x, y);
    }

    /**
     * Takes the ratio (0:0 is free) and moves the frame to the initial frame of that ratio.
     */
    private void setRatio(float x, float y) {
        ratioX = x;
        ratioY = y;
        // Without a bitmap only the ratio is stored; the next setImageBitmap builds its frame from
        // it.
        if (bitmap == null) {
            return;
        }
        // Copied because onProgress replaces frame on every step while from must stay fixed.
        final RectF from = frame == null ? initialFrame() : new RectF(frame);
        final RectF to = initialFrame();
        animator.setListener(new AnimationListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float p) {
                // Each edge is blended linearly, so at p = 0.5 a left edge going from 0 to 50 sits
                // at 25.
                frame = new RectF(from.left + (to.left - from.left) * p, from.top + (to.top - from.top) * p,
                        from.right + (to.right - from.right) * p, from.bottom + (to.bottom - from.bottom) * p);
                invalidate();
            }

            @Override
            public void onEnd() {
                frame = to;
                invalidate();
            }
        });
        animator.cancel();
        animator.start(150);
    }

    /**
     * The largest frame of the ratio centred in the bitmap, times initialFrameScale.
     */
    private RectF initialFrame() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // With a ratio of 0 the bitmap's own size serves as the ratio, so the frame covers the
        // whole bitmap.
        float rx = ratioX > 0 ? ratioX : w, ry = ratioX > 0 ? ratioY : h;
        // Full width first, then full height if the derived height is too tall: a 400x300 bitmap
        // at 16:9 gives 400x225 at top 37.5, and at 1:1 gives 300x300 at left 50.
        float fw = w, fh = w * ry / rx;
        if (fh > h) {
            fh = h;
            fw = h * rx / ry;
        }
        // Scaling before centring keeps the frame centred; 0.5 turns the 400x225 frame into
        // 200x112.5.
        fw *= initialFrameScale;
        fh *= initialFrameScale;
        return new RectF((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stops a running ratio animation first, else its next step would overwrite the frame
        // built for the new bitmap.
        animator.cancel();
        super.setImageBitmap(bm);
        bitmap = bm;
        frame = null;
        if (bm != null) {
            frame = initialFrame();
            // Copied because intersect clips in place; if the kept rectangle lies wholly outside
            // the bitmap, intersect returns false and the initial frame stays.
            RectF kept = initialFrameRect == null ? null : new RectF(initialFrameRect);
            if (kept != null && kept.intersect(0, 0, bm.getWidth(), bm.getHeight())) {
                frame = kept;
            }
        }
        // A kept frame serves one call only, even when bm is null.
        initialFrameRect = null;
        invalidate();
    }

    /**
     * The crop frame in bitmap pixels, or null without a bitmap.
     */
    public RectF getActualCropRect() {
        return frame == null ? null : new RectF(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        RectF r = new RectF();
        // The image matrix excludes padding, so the mapped frame is shifted by it to reach canvas
        // coordinates.
        getImageMatrix().mapRect(r, frame);
        r.offset(getPaddingLeft(), getPaddingTop());
        canvas.save();
        // Clipping out the frame limits the dimming to the area around it.
        canvas.clipOutRect(r);
        canvas.drawColor(0x88000000);
        canvas.restore();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(r, paint);
        if (guideShowMode == GuideShowMode.SHOW_ON_TOUCH && touchMode != 0) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(r.left + r.width() * i / 3, r.top, r.left + r.width() * i / 3, r.bottom, paint);
                canvas.drawLine(r.left, r.top + r.height() * i / 3, r.right, r.top + r.height() * i / 3, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (float x : new float[]{r.left, r.right}) {
            for (float y : new float[]{r.top, r.bottom}) {
                canvas.drawCircle(x, y, handleSizeInPx / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null) {
            // Returning false declines the gesture, so without a bitmap the rest of its events are
            // not delivered here.
            return false;
        }
        Matrix inverse = new Matrix();
        // The inverse turns view points into bitmap pixels, the frame's units.
        getImageMatrix().invert(inverse);
        float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle size is scaled to bitmap pixels, e.g. 42 px on an image shown at half
                // size reaches 84 bitmap pixels.
                float reach = inverse.mapRadius(handleSizeInPx);
                // Per axis the nearer edge wins: a touch at x 90 in a frame from 0 to 100 picks
                // the right edge.
                dragLeft = Math.abs(p[0] - frame.left) < Math.abs(p[0] - frame.right);
                dragTop = Math.abs(p[1] - frame.top) < Math.abs(p[1] - frame.bottom);
                // Only a touch within reach of that corner resizes; otherwise a touch inside moves
                // the frame and one outside does nothing.
                if (Math.hypot(p[0] - (dragLeft ? frame.left : frame.right), p[1] - (dragTop ? frame.top : frame.bottom)) < reach) {
                    touchMode = 2;
                } else {
                    touchMode = frame.contains(p[0], p[1]) ? 1 : 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveFrame(p[0] - lastX, p[1] - lastY, inverse.mapRadius(minFrameSizeInPx));
                break;
            default:
                // UP, CANCEL and any other action end the drag, which also hides the guides.
                touchMode = 0;
                break;
        }
        // Updated for every action, so the first MOVE measures from the DOWN point.
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return true;
    }

    private void moveFrame(float dx, float dy, float min) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        RectF r = new RectF(frame);
        if (touchMode == 1) {
            // The step is clamped to the bitmap: with left at 10 and dx of -30, the offset is -10
            // and the frame stops at 0.
            r.offset(Math.max(-r.left, Math.min(dx, w - r.right)), Math.max(-r.top, Math.min(dy, h - r.bottom)));
        } else if (touchMode == 2) {
            if (dragLeft) r.left += dx; else r.right += dx;
            if (dragTop) r.top += dy; else r.bottom += dy;
            // Width leads; the height is recomputed from it and the ratio, moving only the dragged
            // horizontal edge.
            if (ratioX > 0) {
                float fh = r.width() * ratioY / ratioX;
                if (dragTop) r.top = r.bottom - fh; else r.bottom = r.top + fh;
            }
        }
        // The change is taken whole or not at all, so a drag past a limit leaves the frame where
        // it was.
        if (r.left >= 0 && r.top >= 0 && r.right <= w && r.bottom <= h && r.width() >= min && r.height() >= min) {
            frame = r;
        }
    }

    /**
     * Cuts the frame out of the shown bitmap.
     */
    public static Bitmap cropBitmap(CropImageView view) {
        RectF r = view.frame;
        // Rounding the start up and the size down keeps the copy within the frame, e.g. left 10.4
        // and width 100.8 give x 11 and width 100.
        return Bitmap.createBitmap(view.bitmap, (int) Math.ceil(r.left), (int) Math.ceil(r.top),
                (int) Math.floor(r.width()), (int) Math.floor(r.height()));
    }

    /**
     * Writes the bitmap as PNG to the file of the uri.
     */
    public static void saveCroppedBitmap(CropImageView view, Bitmap bitmap, Uri uri) throws IOException {
        // The uri's path is opened as a local file; the try closes the stream even when writing
        // fails.
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            // A false result from compress is turned into an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot write " + uri);
            }
        }
    }

    public static void notifyError(CropImageView view, CropResultCallback callback, Throwable e) {
        if (callback != null) {
            // Without a callback nothing is posted.
            view.handler.post(new CropErrorTask(view, callback, e));
        }
    }

    public static void notifySaveError(CropImageView view, CropCallback callback, Throwable e) {
        if (callback != null) {
            view.handler.post(new CropErrorTask(view, callback, e));
        }
    }
}
