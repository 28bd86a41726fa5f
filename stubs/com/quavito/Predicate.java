// Stand-in for the WebRTC engine's Predicate.
package com.quavito;

public interface Predicate<T> {
    boolean test(T arg);

    default Predicate<T> and(Predicate<? super T> other) {
        return arg -> test(arg) && other.test(arg);
    }
}
