/*
 * Declares an empty public class with no fields or methods.
 */
package com.valdanor.station.personal.a;

public class EmptyPlaceholder {
}
