/*
 * Mutable holder for two int values, both starting at zero.
 */
package app.ui.listener;

public class IntPair {
    public int first;
    public int second;
}
