/*
 * Captures the current moment at construction and copies its calendar fields into doubles, using
 * the local-time getters of Date.
 */
package com.valdanor.el.v8.regexp;

import java.util.Date;

public class DateSnapshot {
    private double year = (double)0;
    private double month = (double)1;
    private double weekday = (double)0;
    private double dayOfMonth = (double)1;
    private double hours = (double)0;
    private double minutes = (double)0;
    private double seconds = (double)0;
    private double millis = (double)0;
    private double timestamp;

    private Date date = new Date();

    public DateSnapshot() {
        populate();
    }

    /**
     * Values follow Date conventions: year counts years since 1900, month counts from 0 for
     * January, and weekday counts from 0 for Sunday.
     */
    private void populate() {
        year = date.getYear();
        month = date.getMonth();
        weekday = date.getDay();
        dayOfMonth = date.getDate();
        hours = date.getHours();
        minutes = date.getMinutes();
        seconds = date.getSeconds();
        // This is the millisecond part of the timestamp; for example, a getTime of 98765 gives
        // 765.
        millis = date.getTime() % 1000;

        timestamp = date.getTime();
    }
}
