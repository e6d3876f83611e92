package editor.video.cut.core.frame;

import java.util.ArrayList;

/**
 * The editor's cut points in milliseconds, kept sorted by the caller. Segment i spans
 * (points[i - 1], points[i]], from startMs to endMs.
 */
public class CutPointManager {
    public ArrayList<Integer> points = new ArrayList<>();
    public int startMs;
    public int endMs;

    public CutPointManager(int durationMs) {
        endMs = durationMs;
    }

    // The segment that holds ms: the count of points before it, -1 outside the video.
    public int indexOf(int ms) {
        if (ms < startMs || ms > endMs) {
            return -1;
        }
        int index = 0;
        while (index < points.size() && points.get(index) < ms) {
            index++;
        }
        return index;
    }

    public void removeAt(int index) {
        points.remove(index);
    }
}
