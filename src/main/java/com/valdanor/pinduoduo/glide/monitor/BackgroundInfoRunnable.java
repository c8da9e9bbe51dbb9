/*
 * Builds one info log line listing the jobs held in the monitor's diskJobs and sourceJobs maps,
 * adding each map's size and id list only when that map is non-empty; monitor must be assigned
 * before run is called.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;

class BackgroundInfoRunnable implements NoLogRunnable {

    RunnableMonitor monitor;

    @Override
    public void run() {

        int sourceSize = NullSafeOps.safeMapSize(monitor.diskJobs);
        int remoteSize = NullSafeOps.safeMapSize(monitor.sourceJobs);

        String promptText = "go to back running info";
        // With both maps empty, the whole message is "go to back running info is empty".
        if (sourceSize <= 0 && remoteSize <= 0) {
            promptText += " is empty";
        } else {
            if (sourceSize > 0) {
                promptText += ", diskSize: " + sourceSize + ", loadId list:" + monitor.jobIdList(monitor.diskJobs);
            }

            if (remoteSize > 0) {
                promptText += ", sourceSize: " + remoteSize + ", loadId list:" + monitor.jobIdList(monitor.sourceJobs);
            }
        }

        Logger.i("Image.RunnableMonitor", promptText);
    }
}
