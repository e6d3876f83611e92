package d.c.f.a;

/** Stand-in for the HMS task library's success listener (obfuscated name kept as the code calls it). */
public interface d_2<T> {
    void onSuccess(T result);
}
