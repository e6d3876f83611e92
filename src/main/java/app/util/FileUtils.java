/*
 * Static helpers shared by the editing screens: splitting paths and names; size, time and date
 * text; cache folders; deleting, copying and renaming files with media-store updates; turning a
 * Uri into a path; scaling, rotating and blank-checking bitmaps; plus address and signature
 * checks. Each alias only forwards to its target and returns exactly its result. No method keeps
 * state. The cache folders are made on demand through CalviTec.instance, which must exist first.
 * copyFile, writeText and saveBitmap log I/O failures instead of throwing them.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import cn.calvitec.pro.huawei.activity.CalviTec;

/**
 * File, media and bitmap helpers of the screens. The screens call several of them under more
 * than one name.
 */
public class FileUtils {

    /** "/sdcard/DCIM/a.mp4" gives "a.mp4". */
    public static String getFileName(String path) { return path.substring(path.lastIndexOf('/') + 1); }
    /**
     * Keeps the extension; a path with no '/' comes back whole, because lastIndexOf gives -1 and
     * the substring starts at 0.
     */
    public static String getFileNameWithSuffix(String path) { return getFileName(path); }

    /** "/sdcard/DCIM/a.mp4" gives "a". */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        // Only the last dot counts: "a.tar.gz" gives "a.tar", and ".nomedia" gives an empty name.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
    public static String getFileBaseName(String path) { return getBaseName(path); }
    public static String getFileNameNoExt(String path) { return getBaseName(path); }
    public static String getFileNameNoExtension(String path) { return getBaseName(path); }
    public static String getFileNameWithoutExtension(String path) { return getBaseName(path); }
    /**
     * Returns the base name, so "/x/a.mp4" gives "a".
     */
    public static String getFileNameAndSuffix(String path) { return getBaseName(path); }
    /**
     * Gives the base name, not a folder path: "/x/a.mp4" gives "a".
     */
    public static String getSrcPath(String path) { return getBaseName(path); }

    /** "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM/a". */
    public static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        // The dot must come after the last '/', so a dot in a folder name is ignored: "/a.d/clip"
        // stays whole.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /** "/sdcard/DCIM/a.mp4" gives "mp4", a name without '.' gives "". */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz", and "a." gives an empty extension.
        return dot < 0 ? "" : name.substring(dot + 1);
    }
    public static String getFileFormat(String path) { return getExtension(path); }
    public static String getFormat(String path) { return getExtension(path); }
    public static String getFileType(String path) { return getExtension(path); }
    public static String getSuffix(String path) { return getExtension(path); }
    public static String getVideoType(String path) { return getExtension(path); }

    public static boolean fileExists(String path) { return new File(path).exists(); }
    public static boolean exists(String path) { return fileExists(path); }
    public static boolean isFileExist(String path) { return fileExists(path); }

    /** Size as text in B, KB, MB or GB, e.g. 1258291 gives "1.20MB". */
    public static String formatSize(long bytes) {
        // Values under 1024, negatives included, print as whole bytes, e.g. 512 gives "512B".
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int i = 0;
        // Units stop at GB, so 2 TB prints as "2048.00GB"; the decimal sign follows the default
        // locale.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format("%.2f%s", size, units[i]);
    }
    public static String formatFileSize(long bytes) { return formatSize(bytes); }
    public static String getFileSize(long bytes) { return formatSize(bytes); }

    /**
     * Returns raw bytes; File.length gives 0 for a missing file.
     */
    public static long getFileSize(File file) { return file.length(); }

    /** 3723000 gives "01:02:03". */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        // Milliseconds are truncated and hours do not wrap: 90000000 gives "25:00:00", and 999
        // gives "00:00:00".
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** 3723450 gives "01:02:03.450". */
    public static String formatTimeMs(long ms) { return formatDuration(ms) + String.format(".%03d", ms % 1000); }
    /** Time as ffmpeg reads it for -ss, -to and -t. */
    public static String toFfmpegTime(long ms) { return formatTimeMs(ms); }
    /**
     * Gives the same text as formatTimeMs, e.g. 1500 gives "00:00:01.500".
     */
    public static String formatTime(long ms) { return formatTimeMs(ms); }

    /**
     * A new SimpleDateFormat is made on each call, in the default locale and time zone.
     */
    public static String formatDate(String pattern, long millis) { return new SimpleDateFormat(pattern).format(new Date(millis)); }

    /**
     * Uses the system display density and rounds to the nearest pixel: 55 dp at density 3 gives
     * 165.
     */
    public static int dpToPx(float dp) { return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f); }
    public static int dp2px(float dp) { return dpToPx(dp); }
    public static int dip2px(float dp) { return dpToPx(dp); }

    private static String cacheSubDir(String name) {
        File base = CalviTec.instance.getExternalCacheDir();
        // The external cache is used when there is one, else the internal cache; a subfolder that
        // already exists is reused.
        File dir = new File(base != null ? base : CalviTec.instance.getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
    /** Cover pieces and the whole-video frames "n.cache". */
    public static String getCacheDir() { return cacheSubDir("frame"); }
    public static String getFrameCacheDir() { return getCacheDir(); }
    /** Only the segment frames "segment-k.cache". */
    public static String getSegmentCacheDir() { return cacheSubDir("segment"); }
    /** The editor's cut pieces and their list file. */
    public static String getWorkDir() { return cacheSubDir("work"); }

    /**
     * Returns false when nothing was deleted, for example when the file is missing.
     */
    public static boolean deleteFile(String path) { return new File(path).delete(); }

    /** Deletes a failed run's output and tells the media store. */
    public static void deleteFile(Context ctx, String path) {
        deleteFile(path);
        // The scan comes after the delete, so the media store learns the path is gone.
        scanFile(ctx, path);
    }
    public static void cleanupOutput(Context ctx, String path) { deleteFile(ctx, path); }
    public static void deleteOutput(Context ctx, String path) { deleteFile(ctx, path); }
    public static void handleFailedFile(Context ctx, String path) { deleteFile(ctx, path); }
    public static void notifyFailure(Context ctx, String path) { deleteFile(ctx, path); }
    public static void notifyTranscodeFailure(Context ctx, String path) { deleteFile(ctx, path); }

    /** Closes the stream a retriever read from (if any) and releases the retriever; a failure is only logged. */
    public static void releaseRetriever(MediaMetadataRetriever retriever, Closeable stream) {
        // The stream is optional; the retriever must not be null.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("FileUtils", "close failed", e);
            }
        }
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w("FileUtils", "retriever release failed", e);
        }
    }

    /**
     * Children go first, because a directory can only be deleted once it is empty; listFiles gives
     * null for a plain file, which ends the recursion. Failures are ignored.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void copyFile(String src, String dst) {
        // The try block closes both streams, even when the copy fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the input, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e("FileUtils", "copyFile " + src, e);
        }
    }

    /**
     * Returns false when the rename fails.
     */
    public static boolean rename(String from, String to) { return new File(from).renameTo(new File(to)); }

    /** Renames every "*.fromExt" in dir to "*.toExt", replacing a file of that name. */
    public static void renameSuffix(String dir, String fromExt, String toExt) {
        File[] files = new File(dir).listFiles();
        // A missing or unreadable folder does nothing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String path = f.getPath();
            if (path.endsWith("." + fromExt)) {
                // Swaps the suffix text: "clip.tmp" with fromExt "tmp" and toExt "mp4" becomes
                // "clip.mp4".
                File to = new File(path.substring(0, path.length() - fromExt.length()) + toExt);
                // Any existing target is removed first, so the rename replaces it.
                to.delete();
                f.renameTo(to);
            }
        }
    }

    /** Appends the text, creating the file if needed. */
    public static void writeText(String path, String text) {
        // The true flag appends, and the file is created when absent.
        try (FileWriter w = new FileWriter(path, true)) {
            w.write(text);
        } catch (IOException e) {
            Log.e("FileUtils", "writeText " + path, e);
        }
    }
    public static void appendToFile(String path, String text) { writeText(path, text); }

    /**
     * Removing the file makes the next writeText start from an empty file.
     */
    public static void clearFile(String path) { new File(path).delete(); }

    /**
     * The scan is asynchronous; a null type list leaves the type to the scanner, and no completion
     * callback is given.
     */
    public static void scanFile(Context ctx, String path) { MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null); }
    public static void scanMediaFile(Context ctx, String path) { scanFile(ctx, path); }
    public static void scan(Context ctx, String path) { scanFile(ctx, path); }
    public static void notifyMediaScanner(Context ctx, String path) { scanFile(ctx, path); }
    public static void fileVoutScan(Context ctx, String path) { scanFile(ctx, path); }

    /** Deletes the media rows of the path one by one by id; a path with no row deletes nothing. */
    public static void removeFromMediaStore(Context ctx, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        // Matches on the DATA column, so every row stored under exactly that path is deleted, one
        // delete per id.
        try (Cursor c = ctx.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            // A null cursor from the resolver deletes nothing.
            while (c != null && c.moveToNext()) {
                ctx.getContentResolver().delete(ContentUris.withAppendedId(files, c.getLong(0)), null, null);
            }
        }
    }

    /** The file path of a picked file:// or content:// Uri, null when there is none. */
    public static String getPathFromUri(Context ctx, Uri uri) {
        // A file Uri needs no lookup; its path is returned as it is.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // A content Uri is read through its DATA column; a provider without that column, or
            // one that throws, ends in null.
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            } catch (RuntimeException e) {
                Log.e("FileUtils", "getPathFromUri " + uri, e);
            }
        }
        return null;
    }
    public static String getPath(Context ctx, Uri uri) { return getPathFromUri(ctx, uri); }
    public static String getRealPath(Context ctx, Uri uri) { return getPathFromUri(ctx, uri); }

    public static void saveBitmap(Bitmap bitmap, String dir, String fileName) {
        // The folder is made first; the file is written as JPEG at quality 90, whatever its name
        // says.
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("FileUtils", "saveBitmap " + fileName, e);
        }
    }

    public static Bitmap scaleBitmap(Bitmap src, float scale) {
        // Sizes are rounded: a scale of 0.5 on a 1921 by 1080 bitmap gives 961 by 540.
        return Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale), true);
    }

    public static Bitmap rotateBitmap(Bitmap src, float degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Returns a new bitmap sized to the rotated bounds; src is not changed.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
    }

    /**
     * Two nulls count as the same; a single null never does, since sameAs(null) is false.
     */
    public static boolean isSameBitmap(Bitmap a, Bitmap b) { return a == b || a != null && a.sameAs(b); }

    /** True when the frame is of one colour: its brightness varies less than a small noise. */
    public static boolean isBlankBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        // min starts at the highest possible sum and max at the lowest, so the first sample sets
        // both.
        int min = 765;
        int max = 0;
        // Samples every fourth pixel of every fourth row, reading one row at a time into a buffer
        // the width of the bitmap.
        for (int y = 0; y < h; y += 4) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x += 4) {
                int p = row[x];
                // Brightness is the sum R+G+B, from 0 to 765; alpha is ignored.
                int v = (p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        // A spread under 48 counts as blank: sums ranging from 20 to 60 give 40, so the frame is
        // blank, while one white pixel of 765 on black makes it not blank. An empty bitmap samples
        // nothing, gives -765 and so counts as blank.
        return max - min < 48;
    }
    public static boolean isBlankFrame(Bitmap bitmap) { return isBlankBitmap(bitmap); }

    public static String getMimeType(String path) {
        String ext = getExtension(path).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "video/" + ext;
    }

    /** The device's first IPv4 address other than loopback, "0.0.0.0" when it has none. */
    public static String getLocalIpAddress(Context ctx) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FileUtils", "getLocalIpAddress", e);
        }
        return "0.0.0.0";
    }

    /** Checks a purchase: the SHA256WithRSA signature (base64) of data under the base64 X.509 public key. */
    public static boolean verifySignature(String data, String signature, String publicKey) {
        try {
            // Both base64 strings are decoded with DEFAULT flags, and the signature covers the
            // UTF-8 bytes of data.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256WithRSA");
            s.initVerify(key);
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("FileUtils", "verifySignature", e);
            return false;
        }
    }
}
