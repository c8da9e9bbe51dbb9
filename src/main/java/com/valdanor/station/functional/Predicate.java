package com.valdanor.station.functional;

/**
 * A yes/no test of a value; the router hands out services of this shape (ms_get_ocr_result tells
 * whether a page is a scan page).
 */
public interface Predicate<T> {
    boolean apply(T t);
}
