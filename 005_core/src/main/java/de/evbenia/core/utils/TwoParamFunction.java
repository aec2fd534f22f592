/*
 * Two-argument function that can also be used as a one-argument Function.
 */
package de.evbenia.core.utils;

import java.util.function.Function;

@FunctionalInterface
public interface TwoParamFunction<P1, P2, R> extends Function<P1, R> {

    R apply(P1 p1, P2 p2);

    
    @Override
    default R apply(P1 p1) {
        // The second argument is passed as null.
        return apply(p1, null);
    }

    
}
