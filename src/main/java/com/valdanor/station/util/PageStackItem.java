package com.valdanor.station.util;

import android.app.Activity;

import java.lang.ref.SoftReference;

/**
 * One open page on the station's page stack: the activity showing it (held softly, so the stack
 * keeps no finished page alive) and what the page is.
 */
public class PageStackItem {
    public SoftReference<Activity> activity;
    public PageInfo pageInfo;

    public static class PageInfo {
        /**
         * The page's path (its route or activity name).
         */
        public String page_url;
        /**
         * Unique per opening of the page.
         */
        public String page_id;
    }
}
