/*
 * Draws the splash image on a white background. The image is scaled to the full screen width,
 * keeps its aspect ratio and is aligned to the bottom edge of the screen.
 */
package app.splash.iap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import cn.calvitec.pro.huawei.R;

public class SplashBackgroundView extends View {
	public SplashBackgroundView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		Bitmap bgBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int win_width = metrics.widthPixels;
		int win_height = metrics.heightPixels;

		int bgBmp_width = win_width;
		// The height keeps the image's aspect ratio. For example, a 540x960 image on a
		// 1080-pixel-wide screen becomes 1080x1920; the 1.0 forces floating-point division.
		int bgBmp_height = (int) (bgBmp_width * 1.0 / bgBmp.getWidth() * bgBmp.getHeight());
		Bitmap bigbgbmp = Bitmap.createScaledBitmap(bgBmp, bgBmp_width,
				bgBmp_height, true);
		canvas.drawColor(Color.WHITE);
		// The top offset is screen height minus scaled height, so the image sits flush with the
		// bottom. If the scaled image is taller than the screen, the offset goes negative and its
		// top is cut off.
		canvas.drawBitmap(bigbgbmp, 0, (win_height - bgBmp_height), paint);
	}
}
