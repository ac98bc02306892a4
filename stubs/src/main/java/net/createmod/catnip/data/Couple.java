// Stand-in for Catnip's Couple: an immutable pair of two values of the same type.
package net.createmod.catnip.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Only iteration gives back the two values in this stub, whereas Catnip's Couple also has getters
 * such as get(boolean) and getFirst.
 */
public final class Couple<T> implements Iterable<T> {
    private final T first;
    private final T second;

    private Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(first, second).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Couple<?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "Couple(" + first + ", " + second + ")";
    }
}
