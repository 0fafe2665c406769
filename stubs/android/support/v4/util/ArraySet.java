/*
 * Stand-in for the Android support library's ArraySet (not served by any registry reachable
 * here): a Set kept in insertion order.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
