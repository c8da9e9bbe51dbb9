/*
 * Mutable per-download statistics, filled by BgDownloadTask and read by BgDownloadReporter;
 * strings default to empty, the status to -1 and numbers to 0.
 */
package com.valdanor.netbar.base.download.bg;

public class BgDownloadStatInfo {

    public String downloadBiz = "";
    public String downloadUrl = "";
    public int statusWhenComplete = -1;
    public String failScene = "";
    public String failMsg = "";
    public long downloadCost = 0;
    public long downloadStart = 0;
    public long downloadEnd = 0;
    public long fileLength = 0;
    public String filePath = "";
}
