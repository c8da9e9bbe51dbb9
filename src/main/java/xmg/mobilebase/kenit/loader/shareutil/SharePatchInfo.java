package xmg.mobilebase.kenit.loader.shareutil;

/**
 * The installed patch record: the version in use, the one to switch to at the next start, and the
 * fingerprint of the build it was made for.
 */
public class SharePatchInfo {
    public String oldVersion;
    public String newVersion;
    public String fingerPrint;

    public SharePatchInfo(String oldVersion, String newVersion, String fingerPrint) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.fingerPrint = fingerPrint;
    }

    @Override
    public String toString() {
        return "old:" + oldVersion + ", new:" + newVersion + ", fingerprint:" + fingerPrint;
    }
}
