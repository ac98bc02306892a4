// Stand-in for Sable's main class: holds the helper used to query sub-levels.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }
}
