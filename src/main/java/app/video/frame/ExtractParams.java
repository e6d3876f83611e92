/*
 * Plain data holder with public lists of metadata maps, frame ranges, key frames and timestamps.
 */
package app.video.frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtractParams {
    public List<Map<String,Integer>> metadata;
    public List<FrameRange> ranges;
    public ArrayList<Integer> keyFrames;
    public ArrayList<Integer> timestamps;
}
