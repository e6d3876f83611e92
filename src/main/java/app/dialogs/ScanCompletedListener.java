/*
 * Logs the path of each finished media scan and the content Uri the scanner reports for it, as two
 * separate log lines under the same tag.
 */
package app.dialogs;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/** Callback for scan completed.
 */
final public class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

	/* (non-Javadoc)
	 * @see android.media.MediaScannerConnection.OnScanCompletedListener#onScanCompleted(java.lang.String, android.net.Uri)
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i("*******", "Scanned " + path + ":");
		Log.i("*******", "-> uri=" + uri);
	}

}
