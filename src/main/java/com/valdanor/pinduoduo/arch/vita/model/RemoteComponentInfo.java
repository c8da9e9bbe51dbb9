/*
 * Describes one component as sent in JSON: its identity, version and build, sort and priority, and
 * download URLs with sign keys in three formats (zip, 7z, brotli), each as a full package and a
 * diff package. Six getters pair each URL with its sign key, building the Pair on the first call
 * and caching it. getHitDiffComponentInfo copies a chosen DiffInfo's URLs and keys into the diff
 * fields, so it must run before any diff pair getter for the new values to show.
 * toLocalComponentInfo copies a subset of fields into a LocalComponentInfo.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.Serializable;
import java.util.List;

public class RemoteComponentInfo implements Serializable {

    private static final long serialVersionUID = 1100137145977990501L;

    @SerializedName("id")
    public long id;

    //组件名字
    @SerializedName("cpnt_id")
    public String uniqueName;

    //目前版本号和构建号
    @SerializedName("version")
    public String version;

    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("security_key")
    public String securityKey;

    //排序号
    @SerializedName("cpnt_sort")
    public int sort;

    //优先级
    @SerializedName("cpnt_priority")
    public int priority;

    @SerializedName("sort_seq")
    public int sortSeq;

    //目录名
    @SerializedName("dir_name")
    public String dirName;

    @SerializedName("size")
    public int size;

    //组件类型
    @SerializedName("type")
    public String type;

    @SerializedName("deploy_id")
    public long deployId;

    @SerializedName("deploy_time")
    private long deployTime;

    @SerializedName("security_level")
    public int securityLevel;

    @SerializedName("private_properties")
    public String privateProperties;

    //zip包路径
    @SerializedName("url")
    private String zipFullUrl = "";
    //zip包签名
    @SerializedName("signkey")
    private String zipFullSign = "";

    //7z包路径
    @SerializedName("url_sevenz")
    private String z7FullUrl = "";
    //7z包签名
    @SerializedName("signkey_sevenz")
    private String z7FullSign = "";

    //br包路径
    @SerializedName("url_brotli")
    private String brotliFullUrl = "";
    //br包签名
    @SerializedName("signkey_brotli")
    private String brotliFullSign = "";

    //离线包下线标记
    @SerializedName("offline")
    public boolean offlineFlag = false;

    /**
     * Caches for the getters below; each stays null until its getter runs and is never reset here,
     * so later changes to a URL or sign field do not reach a Pair that is already built.
     */
    private Pair<String, String> zipFullPair;
    private Pair<String, String> zipDiffPair;
    private Pair<String, String> z7FullPair;
    private Pair<String, String> z7DiffPair;
    private Pair<String, String> brFullPair;
    private Pair<String, String> brDiffPair;

    /**
     * Candidate diff packages, each tied to a fromVersion; DiffInfo.isHitVersion tests one against
     * a version, and getHitDiffComponentInfo applies one.
     */
    @SerializedName("diff_info")
    public List<DiffInfo> diffInfoList;

    /**
     * Set from JSON, and also set to true by getHitDiffComponentInfo when the chosen DiffInfo has
     * any diff URL.
     */
    @SerializedName("diff_flag")
    public boolean supportDiff;

    /**
     * The top-level diff URLs and keys start as empty strings and are overwritten by
     * getHitDiffComponentInfo, which can make them null.
     */
    @SerializedName("zip_diff_url")
    private String zipDiffUrl = "";

    @SerializedName("zip_diff_signkey")
    private String zipDiffSign = "";

    @SerializedName("sevenz_diff_url")
    private String z7DiffUrl = "";

    @SerializedName("sevenz_diff_signkey")
    private String z7DiffSign = "";

    @SerializedName("brotli_diff_url")
    private String brotliDiffUrl = "";

    @SerializedName("brotli_diff_signkey")
    private String brotliDiffSign = "";

    @SerializedName("allow_upgrade_versions")
    public String allowUpgradeVersions;

    /**
     * 是否自动升级
     */
    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;
    /**
     * 后台下载标志位
     * 标识是否后台静默优先级的下载, 默认不是后台静默下载
     */
    @SerializedName("background_download")
    public boolean backgroundDownload = false;

    /**
     * 组件所属MCM组的英文名
     */
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    /**
     * Copies the name, directory, version, type, build and property fields, and turns autoUpgrade
     * into upgradeType: 1 for true, 0 for false. The argument must not be null because its fields
     * are read directly.
     */
    public static LocalComponentInfo toLocalComponentInfo(RemoteComponentInfo remoteComponentInfo) {
        LocalComponentInfo result = new LocalComponentInfo();
        result.uniqueName = remoteComponentInfo.uniqueName;
        result.dirName = remoteComponentInfo.dirName;
        result.version = remoteComponentInfo.version;
        result.type = remoteComponentInfo.type;
        result.buildNumber = remoteComponentInfo.buildNumber;
        result.privateProperties = remoteComponentInfo.privateProperties;
        result.upgradeType = remoteComponentInfo.autoUpgrade ? 1 : 0;
        result.mcmGroupEnName = remoteComponentInfo.mcmGroupEnName;

        return result;
    }

    /**
     * Builds the 7z full Pair of URL and sign key on the first call and returns that same instance
     * afterwards; the other five getters follow the same pattern.
     */
    public Pair<String, String> getZ7FullPair() {
        if (z7FullPair == null) {
            z7FullPair = Pair.create(z7FullUrl, z7FullSign);
        }
        return z7FullPair;
    }

    /**
     * Like every diff getter, a first call made before getHitDiffComponentInfo fixes the Pair to
     * the JSON diff values.
     */
    public Pair<String, String> getZ7DiffPair() {
        if (z7DiffPair == null) {
            z7DiffPair = Pair.create(z7DiffUrl, z7DiffSign);
        }
        return z7DiffPair;
    }

    public Pair<String, String> getZipFullPair() {
        if (zipFullPair == null) {
            zipFullPair = Pair.create(zipFullUrl, zipFullSign);
        }
        return zipFullPair;
    }

    public Pair<String, String> getZipDiffPair() {
        if (zipDiffPair == null) {
            zipDiffPair = Pair.create(zipDiffUrl, zipDiffSign);
        }
        return zipDiffPair;
    }

    public Pair<String, String> getBrFullPair() {
        if (brFullPair == null) {
            brFullPair = Pair.create(brotliFullUrl, brotliFullSign);
        }
        return brFullPair;
    }

    public Pair<String, String> getBrDiffPair() {
        if (brDiffPair == null) {
            brDiffPair = Pair.create(brotliDiffUrl, brotliDiffSign);
        }
        return brDiffPair;
    }

    @Override
    public String toString() {
        // Leaves URLs and sign keys out of the text.
        return "ComponentInfo. Name: " + this.uniqueName + "; version: " + this.version + "; dirName: " + this.dirName
                + "; securityLevel: " + this.securityLevel + "; private_properties: " + this.privateProperties;
    }

    /**
     * Non-static inner class for one diff package: the version it patches from, plus a URL and
     * sign key for each of the three formats.
     */
    public class DiffInfo implements Serializable {
        //基于哪个版本做增量
        @SerializedName("from_version")
        String fromVersion;

        @SerializedName("zip_diff_url")
        String zipDiffUrl;

        @SerializedName("zip_diff_signkey")
        String zipDiffSignkey;

        @SerializedName("sevenz_diff_url")
        String sevenzDiffUrl;

        @SerializedName("sevenz_diff_signkey")
        String sevenzDiffSignKey;

        @SerializedName("brotli_diff_url")
        String brotliDiffUrl;

        @SerializedName("brotli_diff_signkey")
        String brotliDiffSignKey;

        /**
         * Returns false when either fromVersion or the argument is empty. Otherwise it passes the
         * argument through the file manager's getComponentVersion and requires an exact match with
         * fromVersion; for example, fromVersion "1.2" hits only if that call returns "1.2".
         */
        public boolean isHitVersion(String inPackVersion) {
            if (TextUtils.isEmpty(fromVersion) || TextUtils.isEmpty(inPackVersion)) {
                return false;
            }

            inPackVersion = VitaContext.getFileManager().getComponentVersion(inPackVersion);

            return TextUtils.equals(fromVersion, inPackVersion);
        }

        @Override
        public String toString() {
            return "fromVersion: " + fromVersion + "; zipDiffUrl: " + zipDiffUrl + "; zipDiffSignkey: " + zipDiffSignkey
                    + "; sevenzDiffUrl: " + sevenzDiffUrl + "; sevenzDiffSignKey: " + sevenzDiffSignKey
                    + "; brotliDiffUrl: " + brotliDiffUrl + "; brotliDiffSignKey: " + brotliDiffSignKey;
        }
    }


    public RemoteComponentInfo getHitDiffComponentInfo(DiffInfo diffInfo) {
        // Copies all six diff values as they are, so null entries in diffInfo replace the current
        // values with null; diffInfo itself must not be null.
        zipDiffUrl = diffInfo.zipDiffUrl;
        zipDiffSign = diffInfo.zipDiffSignkey;

        z7DiffUrl = diffInfo.sevenzDiffUrl;
        z7DiffSign = diffInfo.sevenzDiffSignKey;

        brotliDiffUrl = diffInfo.brotliDiffUrl;
        brotliDiffSign = diffInfo.brotliDiffSignKey;

        // supportDiff only turns true here, never false, so a DiffInfo with no URLs leaves the
        // earlier value, such as the one read from diff_flag.
        if (!TextUtils.isEmpty(zipDiffUrl) || !TextUtils.isEmpty(z7DiffUrl) || !TextUtils.isEmpty(brotliDiffUrl)) {
            supportDiff = true;
        }

        // Returns this same object after changing it, not a copy.
        return this;
    }

}
