package com.valdanor.pinduoduo.common.router.intercepte;

import android.arch.lifecycle.m;

/**
 * Adds no members, so it behaves exactly like its parent type m.
 */
public class ActivityInterception extends m {
}
