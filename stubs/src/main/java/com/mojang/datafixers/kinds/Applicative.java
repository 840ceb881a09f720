// Stand-in for DataFixerUpper's Applicative: combines several App values with a function.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends K1> {
    /** Combines the parts in order; the function receives their values as an array. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);

    <A> App<F, A> point(A value);
}
