package app.transcode;

/** What a TranscodeTask reports to; the screen's implementation carries the screen. */
public interface TranscodeListener {
}
