package d.c.f.a;

/** Stand-in for the HMS task library's failure listener (obfuscated name kept as the code calls it). */
public interface c_2 {
    void onFailure(Exception e);
}
