package app.dialogs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import common.util.AppUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanHelper {
	
	public ScanClient client;
	public MediaScannerConnection scanner;
	public File target;
	public String mimeType;
	// Scans not yet completed; the walk below counts as one until it has queued every file.
	public final AtomicInteger pending = new AtomicInteger(1);
	
	/**
	 * The connection is built here but not opened; set target and mimeType before connecting,
	 * since scanning starts from onMediaScannerConnected.
	 */
	public MediaScanHelper(Context context) {
		this.scanner = null;
		this.client = null;
		this.target = null;
		this.mimeType = null;
		if (null == this.client) {
			 this.client = new ScanClient();
		}
		if (null == this.scanner) {
			 this.scanner = new MediaScannerConnection(context, this.client);
		}
	}
	
	public class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

		@Override
		public void onMediaScannerConnected() {
			// Nothing is scanned unless a target was set before the connection came up.
			if (null == MediaScanHelper.this.target) return;
			scanRecursively(MediaScanHelper.this.target, MediaScanHelper.this.mimeType);
			// The walk has queued every file: its own count ends here.
			onScanCompleted(null, null);
		}
		
		// Scans a single file, or every file below a directory
		public final void scanRecursively(File file, String until) {
			Log.i("d", AppUtils.createBuilder("scan ").append(file.getAbsolutePath()).toString());
			if (file.isFile()) {
				// A null MIME type lets the scanner infer the type from the file extension.
				MediaScanHelper.this.pending.incrementAndGet();
				MediaScanHelper.this.scanner.scanFile(file.getAbsolutePath(), null);
				return;
			}
			// listFiles returns null for non-directories and on I/O errors; those are skipped.
			if (file.listFiles() == null) return;
			File[] files = file.listFiles();
			for (File f : files) {
				scanRecursively(f, until);
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// The connection is closed once the last queued scan has completed.
			if (MediaScanHelper.this.pending.decrementAndGet() == 0) {
				MediaScanHelper.this.scanner.disconnect();
			}
		}

	}

}
