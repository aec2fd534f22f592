/*
 * Functional callback that takes three arguments and returns nothing.
 */
package de.evbenia.core.utils;

@FunctionalInterface
public interface ThreeParamConsumer<P1, P2, P3> {

    void accept(P1 p1, P2 p2, P3 p3);

    
}
