package app.dialogs;

import android.net.Uri;
import android.widget.ProgressBar;

/**
 * One row of the batch list: the input, its probed values, the output and the row's progress.
 */
public class TranscodeItem {
    public String inputUrl;
    public String outputUrl;
    public Uri fileUri;
    public String srcFrameRate;
    public String fileCrcString;
    public String rotationDegree;
    public int state;
    public int progress;
    public int width;
    public int height;
    public int outputWidth;
    public int outputHeight;
    public long srcSize;
    public ProgressBar progressBar;
}
