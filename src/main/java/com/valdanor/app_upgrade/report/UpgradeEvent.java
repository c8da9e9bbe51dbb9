package com.valdanor.app_upgrade.report;

/**
 * Steps of an app upgrade that are reported, each with the code sent along.
 */
public enum UpgradeEvent {
    AlertShow(1),
    AlertClick(2),
    AlertCancel(3),
    DownloadBegin(4),
    DownloadOk(5),
    DownloadFail(6),
    InstallBegin(7),
    InstallOk(8);

    public final int code;

    UpgradeEvent(int code) {
        this.code = code;
    }
}
