package cn.calvitec.pro.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.splash.ScreenSplash;
import cn.calvitec.pro.huawei.transcode.Transcode;

/** The host's part of a start, as the system does it: launcher activity, then what it opens. */
public final class Host {
    private Host() {
    }

    public static ScreenSplash splash;

    /** Whether the next start has the shared (legacy) external storage. */
    public static boolean legacyStorage = true;

    // A start is a new process: the app's static state begins as the class declares it.
    private static final Map<Field, Object> FRESH = new HashMap<>();

    static {
        for (Field f : CalviTec.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                FRESH.put(f, ReflectionHelpers.getStaticField(f));
            }
        }
    }

    /** Launches the splash, lets its second pass and follows its Intent into the main screen. */
    public static MainActivity start() {
        for (Map.Entry<Field, Object> e : FRESH.entrySet()) {
            ReflectionHelpers.setStaticField(e.getKey(), e.getValue());
        }
        // the system grants the shared (legacy) external storage that the manifest requests,
        // unless a test asks for an Android 11 device without it
        ShadowEnvironment.setIsExternalStorageLegacy(legacyStorage);
        legacyStorage = true;
        bindTranscode();
        splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the screen that an activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Taps an item of the popup window that showed last, once it is drawn wide enough to read its text. */
    public static void tapPopup(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View item = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
        if (item instanceof TextView text && item.getWidth() < text.getPaint().measureText(text.getText().toString())) {
            throw new AssertionError("popup item too narrow: " + item.getWidth());
        }
        item.performClick();
    }

    /** The texts that a window shows, one visible view a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The screen's texts, then those of the dialog on top of it, if one shows. */
    public static String describe(Activity activity) {
        String text = describe(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text += "[dialog]\n" + describe(dialog.getWindow().getDecorView());
        }
        return text;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Registers the real Transcode service's binder for bindService (Robolectric makes no bound services). */
    private static Transcode bindTranscode() {
        Application app = RuntimeEnvironment.getApplication();
        Transcode service = Robolectric.setupService(Transcode.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Transcode.class), service.onBind(new Intent()));
        return service;
    }

    /** Answers the file picker that the activity started last with the file, as the system's picker does. */
    public static void pick(Activity activity, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Idles the main looper, where the worker threads post, until done holds (60 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Makes a 2 s test video (320x240, 10 fps, with sound) with ffmpeg, with these output options. */
    public static File makeVideo(File file, String... options) throws Exception {
        file.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        MediaRetrieverHost.run(command.toArray(new String[0]));
        return file;
    }

    /** The system's media list: MediaStore video rows (2 s each, with a thumbnail) for these files. */
    public static void addVideos(File... files) {
        MediaRows.files = Arrays.asList(files);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
    }

    public static class MediaRows extends ContentProvider {
        static List<File> files;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) {
                    switch (projection[c]) {
                        case MediaStore.Video.Media._ID: row[c] = i + 1; break;
                        case MediaStore.Video.Media.DATA: row[c] = f.getPath(); break;
                        case MediaStore.Video.Media.SIZE: row[c] = f.length(); break;
                        case MediaStore.Video.Media.DURATION: row[c] = 2000; break;
                        default: row[c] = f.lastModified() / 1000;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
