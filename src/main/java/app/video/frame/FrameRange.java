/*
 * Plain data holder for two millisecond bounds and a count.
 */
package app.video.frame;

public class FrameRange {
    public int startMs;
    public int endMs;
    public int count;
}
