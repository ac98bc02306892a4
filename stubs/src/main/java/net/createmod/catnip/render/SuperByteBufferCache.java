// Stand-in for catnip's SuperByteBufferCache: only its Compartment, the key kind under which buffers are cached.
package net.createmod.catnip.render;

public class SuperByteBufferCache {
    /** A named group of cached buffers keyed by T. */
    public static class Compartment<T> {
        private final String name;

        public Compartment(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Compartment[" + name + "]";
        }
    }
}
