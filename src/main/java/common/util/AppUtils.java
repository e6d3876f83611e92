/*
 * Gathers one-line helpers that the screens call: adding list rows, joining strings and
 * StringBuilders, setting up dialog and popup views, making intents, checking files, showing
 * toasts and writing debug logs. Most methods forward to one base method with the same parameters,
 * so changing a base method changes every alias that calls it. No method keeps state between
 * calls.
 */
package common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helpers of the screens: list rows, string building, dialog and popup views, intents,
 * toasts and debug logs. The screens call several of them under more than one name.
 */
public class AppUtils {

    /** Adds the finished row to the list and returns a new empty row. */
    public static HashMap<String, Object> addItem(List<Map<String, Object>> list, Map<String, Object> item) {
        // The map itself is added; the caller must go on with the returned map, or the next row's
        // values would land in the row already added.
        list.add(item);
        return new HashMap<String, Object>();
    }
    /**
     * Same as addItem.
     */
    public static HashMap<String, Object> addListItem(List<Map<String, Object>> list, Map<String, Object> item) { return addItem(list, item); }
    public static HashMap<String, Object> addAndCreateNext(List<Map<String, Object>> list, Map<String, Object> item) { return addItem(list, item); }

    /**
     * String concatenation writes null as "null", for either part.
     */
    public static String concat(String a, Object b) { return a + b; }
    public static String addSuffix(String a, String b) { return concat(a, b); }
    public static String appendSuffix(String a, String b) { return concat(a, b); }
    /**
     * Like concat with three parts.
     */
    public static String appendParts(String a, String b, String c) { return a + b + c; }

    /**
     * The builder starts with s; a null s throws NullPointerException.
     */
    public static StringBuilder newBuilder(String s) { return new StringBuilder(s); }
    public static StringBuilder newStringBuilder(String s) { return newBuilder(s); }
    public static StringBuilder createBuilder(String s) { return newBuilder(s); }
    public static StringBuilder logBuild(String s) { return newBuilder(s); }
    public static StringBuilder builderOf(String s) { return newBuilder(s); }
    /**
     * Builder holding a followed by b.
     */
    public static StringBuilder newBuilder(String a, String b) { return new StringBuilder(a).append(b); }
    public static StringBuilder startBuilder(String a, String b) { return newBuilder(a, b); }

    /**
     * append(Object) writes each value's toString, and "null" for a null.
     */
    public static StringBuilder builderOf(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
    public static StringBuilder concatAll(Object a, Object b, Object c, Object d, Object e) { return builderOf(a, b, c, d, e); }
    public static StringBuilder concatBuilder(Object a, Object b, Object c, Object d, Object e) { return builderOf(a, b, c, d, e); }

    /**
     * Only end is capped at the length: "video.mp4" with begin 6 and end 20 appends "mp4"; begin
     * beyond the length throws. The whole builder text is returned, not just the appended part.
     */
    public static String appendSubstring(String s, int begin, int end, StringBuilder sb) { return sb.append(s.substring(begin, Math.min(end, s.length()))).toString(); }
    public static String substringInto(String s, int begin, int end, StringBuilder sb) { return appendSubstring(s, begin, end, sb); }
    public static String replaceSubstring(String s, int begin, int end, StringBuilder sb) { return appendSubstring(s, begin, end, sb); }

    /**
     * Appends the number and returns the whole builder text, e.g. a builder holding "fd:" and 12
     * gives "fd:12".
     */
    public static String appendFd(int fd, StringBuilder sb) { return sb.append(fd).toString(); }
    public static String concatFd(int fd, StringBuilder sb) { return appendFd(fd, sb); }
    public static String fdPath(int fd, StringBuilder sb) { return appendFd(fd, sb); }
    public static String buildParcelPath(int fd, StringBuilder sb) { return appendFd(fd, sb); }

    /**
     * The File is appended as its path: dir /sdcard/out, sep "/" and name a.mp4 give
     * "/sdcard/out/a.mp4" after any text already in sb.
     */
    public static String appendPath(File dir, StringBuilder sb, String sep, String name) { return sb.append(dir).append(sep).append(name).toString(); }
    public static String buildPath(File dir, StringBuilder sb, String sep, String name) { return appendPath(dir, sb, sep, name); }
    public static String joinPath(File dir, StringBuilder sb, String sep, String name) { return appendPath(dir, sb, sep, name); }

    /**
     * Appends three values and returns the whole builder text.
     */
    public static String buildString(StringBuilder sb, Object a, Object b, Object c) { return sb.append(a).append(b).append(c).toString(); }
    public static String joinInto(StringBuilder sb, Object a, Object b, Object c) { return buildString(sb, a, b, c); }

    /** The resource's text followed by the value, e.g. "Size: " + "1.20MB". */
    public static String buildString(Context ctx, int resId, StringBuilder sb, String value) { return sb.append(ctx.getString(resId)).append(value).toString(); }
    /**
     * Same as the resource buildString.
     */
    public static String formatResource(Context ctx, int resId, StringBuilder sb, String value) { return buildString(ctx, resId, sb, value); }

    /**
     * String.format uses the default locale, so separators follow it; sep is appended after the
     * text and the builder is returned for more parts.
     */
    public static StringBuilder appendFormat(String format, Object[] args, StringBuilder sb, String sep) { return sb.append(String.format(format, args)).append(sep); }
    public static StringBuilder appendFormatted(String format, Object[] args, StringBuilder sb, String sep) { return appendFormat(format, args, sb, sep); }
    /**
     * Ends with the formatted text, without a separator, and returns the whole builder text.
     */
    public static String appendFormat(String format, Object[] args, StringBuilder sb) { return sb.append(String.format(format, args)).toString(); }
    public static String appendFormattedLast(String format, Object[] args, StringBuilder sb) { return appendFormat(format, args, sb); }
    /**
     * Same as appendFormat without a separator.
     */
    public static String formatTime(String format, Object[] args, StringBuilder sb) { return appendFormat(format, args, sb); }

    /** Shows the text in the view and returns a new builder for the next label. */
    public static StringBuilder appendLabel(TextView tv, CharSequence text) {
        // The returned builder is new; the one the caller used before is left as it was.
        tv.setText(text);
        return new StringBuilder();
    }
    public static StringBuilder labelBuilder(TextView tv, CharSequence text) { return appendLabel(tv, text); }
    public static StringBuilder setTextAndNewBuilder(TextView tv, CharSequence text) { return appendLabel(tv, text); }

    /** Puts the layout into the shown dialog and returns the view with the given id. */
    public static View inflateInto(Dialog dialog, int layoutId, boolean cancelOnTouchOutside, int viewId) {
        // The layout replaces the window's content, and findViewById then searches that new
        // content; an id not in it gives null.
        dialog.getWindow().setContentView(layoutId);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog.getWindow().findViewById(viewId);
    }
    public static View inflateDialogView(Dialog d, int layoutId, boolean b, int viewId) { return inflateInto(d, layoutId, b, viewId); }
    public static View findViewInDialog(Dialog d, int layoutId, boolean b, int viewId) { return inflateInto(d, layoutId, b, viewId); }
    public static View findInflatedView(Dialog d, int layoutId, boolean b, int viewId) { return inflateInto(d, layoutId, b, viewId); }
    public static View setContentAndFindView(Dialog d, int layoutId, boolean b, int viewId) { return inflateInto(d, layoutId, b, viewId); }

    /** Sets the visibility of one view and returns another view of the dialog. */
    public static View findInDialog(View view, int visibility, Dialog dialog, int viewId) {
        // Changes one view and looks another up in the dialog's window, in that order.
        view.setVisibility(visibility);
        return dialog.getWindow().findViewById(viewId);
    }
    public static View findRelatedView(View v, int visibility, Dialog d, int viewId) { return findInDialog(v, visibility, d, viewId); }
    public static View hideAndFindView(View v, int visibility, Dialog d, int viewId) { return findInDialog(v, visibility, d, viewId); }

    public static View findPopupView(PopupWindow popupWindow, View content, int viewId) {
        // An empty background drawable is set on the popup; the view is looked up in content, not
        // through the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        return content.findViewById(viewId);
    }
    public static View findInPopup(PopupWindow p, View content, int viewId) { return findPopupView(p, content, viewId); }
    public static View findViewInPopup(PopupWindow p, View content, int viewId) { return findPopupView(p, content, viewId); }

    /**
     * Intent with only an action set.
     */
    public static Intent createIntent(String action) { return new Intent(action); }
    public static Intent newIntent(String action) { return createIntent(action); }

    /**
     * True for any existing path, file or directory.
     */
    public static boolean fileExists(String path) { return new File(path).exists(); }
    /**
     * Same test as fileExists.
     */
    public static boolean fileReadable(String path) { return fileExists(path); }

    /**
     * duration is passed to Toast as is, e.g. Toast.LENGTH_SHORT.
     */
    public static void showToast(Context ctx, int resId, int duration) { Toast.makeText(ctx, resId, duration).show(); }

    public static void startActivity(Activity activity, Class<?> cls, String action) {
        // Explicit intent to cls that also carries the action.
        Intent intent = new Intent(activity, cls);
        intent.setAction(action);
        activity.startActivity(intent);
    }

    /** Debug log of a prefix (text or builder) followed by a value (intent, exception, number or text). */
    public static void log(Object prefix, Object value, String tag) { Log.d(tag, prefix + "" + value); }
    /**
     * Each name below forwards to log.
     */
    public static void logIntent(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logValue(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logWithTag(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logMessage(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logException(Object p, Object v, String tag) { log(p, v, tag); }
    public static void appendAndLog(Object p, Object v, String tag) { log(p, v, tag); }
    public static void appendAndLogValue(Object p, Object v, String tag) { log(p, v, tag); }
    public static void appendAndLogNumber(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logJoined(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logAppended(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logAppendedInt(Object p, Object v, String tag) { log(p, v, tag); }
    public static void logFiles(Object p, Object v, String tag) { log(p, v, tag); }

    /**
     * Joins four strings, each null written as "null", and logs them at debug level.
     */
    public static void logConcat(String a, String b, String c, String d, String tag) { Log.d(tag, a + b + c + d); }
    public static void logPaths(String a, String b, String c, String d, String tag) { logConcat(a, b, c, d, tag); }
    public static void logMessage(String a, String b, String c, String d, String tag) { logConcat(a, b, c, d, tag); }
}
