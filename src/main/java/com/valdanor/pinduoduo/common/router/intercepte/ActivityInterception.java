package com.valdanor.pinduoduo.common.router.intercepte;

import android.arch.lifecycle.ReportFragment;

/**
 * Adds no members, so it behaves exactly like its parent type ReportFragment.
 */
public class ActivityInterception extends ReportFragment {
}
