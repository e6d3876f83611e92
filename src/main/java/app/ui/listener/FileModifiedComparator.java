/*
 * Orders File objects by last-modified time, newest first, and treats equal times as equal. Both
 * arguments are cast to File, so any other type throws ClassCastException.
 */
package app.ui.listener;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        File f1 = (File) a;
        File f2 = (File) b;
        // Newest first
        if (f1.lastModified() > f2.lastModified()) {
            return -1;
        } else if (f1.lastModified() == f2.lastModified()) {
            return 0;
        } else {
            return 1;
        }
    }
}
