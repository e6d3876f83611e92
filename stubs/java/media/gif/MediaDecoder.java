/*
 * Stands in for the GIF decoder of an outside library under the name media.gif.MediaDecoder, as
 * cn.calvitec.pro.huawei.activity.ManageVoutActivity uses it for thumbnails: the same decoder as
 * e.a.a.d_2, and getFrame gives the first frame through BitmapFactory.
 */
package media.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class MediaDecoder extends e.a.a.d_2 {

    public MediaDecoder(String path) throws IOException {
        super(path);
    }

    public Bitmap getFrame(int index) {
        return BitmapFactory.decodeFile(path);
    }
}
