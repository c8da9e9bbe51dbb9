/*
 * Describes one remote component read from JSON through Gson; it can also be written to and read
 * from an Android Parcel. resolveUrls fills in the full, 7z and brotli package URLs from the
 * delegate's base URL, and also a brotli diff URL when a differently built local copy exists. The
 * lazy pair getters hand out each URL together with its sign key. toLocalInfo copies a subset of
 * fields into a LocalComponentInfo. The Parcel constructor and writeToParcel must list fields in
 * the same order.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemoteComponentInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = 1100137145977990501L;
    @SerializedName("id")
    public long numericId;

    @SerializedName("cpnt_id")
    public String componentId = "";

    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("cpnt_sort")
    public int cpntSort;

    @SerializedName("sort_seq")
    public int sortSeq;

    @SerializedName("version")
    public String version;

    @SerializedName("dir_name")
    public String dirName;

    @SerializedName("type")
    public String type;

    @SerializedName("private_properties")
    public String privateProperties;

    /**
     * Gson keeps these initializer defaults for absent keys because the class has a no-argument
     * constructor; toLocalInfo turns autoUpgrade into upgradeType 1 or 0.
     */
    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;

    @SerializedName("background_download")
    public boolean backgroundDownload = false;

    @SerializedName("security_level")
    public int securityLevel;

    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    @SerializedName("deploy_id")
    public long deployId;

    @SerializedName("security_key")
    public String securityKey;

    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    @SerializedName("virtual_version")
    public String virtualVersion;

    @SerializedName("release_stage")
    public int releaseStage;

    @SerializedName("dir_schemas")
    public List<String> dirSchemas;

    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();

    @SerializedName("flat_so")
    public boolean flatSo;

    @SerializedName("diff_flag")
    public boolean diffFlag;

    /**
     * The URL and sign key fields are private and are read only in pairs through the getters
     * below; resolveUrls overwrites urlBrotli, urlSevenz, url and, in the diff case,
     * brotliDiffUrl.
     */
    @SerializedName("sevenz_diff_url")
    private String sevenzDiffUrl = "";

    @SerializedName("sevenz_diff_signkey")
    private String sevenzDiffSignkey = "";

    @SerializedName("brotli_diff_url")
    private String brotliDiffUrl = "";

    @SerializedName("brotli_diff_signkey")
    private String brotliDiffSignkey = "";

    @SerializedName("zip_diff_url")
    private String zipDiffUrl = "";

    @SerializedName("zip_diff_signkey")
    private String zipDiffSignkey = "";

    @SerializedName("url_brotli")
    private String urlBrotli = "";

    @SerializedName("signkey_brotli")
    private String signkeyBrotli = "";

    @SerializedName("url_sevenz")
    private String urlSevenz = "";

    @SerializedName("signkey_sevenz")
    private String signkeySevenz = "";

    @SerializedName("url")
    private String url = "";

    @SerializedName("signkey")
    private String signkey = "";

    /**
     * releaseStatus, offline and extraInfo are not written to the parcel, so a copy read back from
     * a Parcel has 2, false and "".
     */
    @SerializedName("release_status")
    public int releaseStatus = 2;

    @SerializedName("offline")
    public boolean offline = false;

    // 是否已解析出url
    public boolean urlsResolved = false;

    public String extraInfo = "";

    /**
     * The default bounds "-∞" and "+∞" are kept when the JSON omits them, and toLocalInfo copies
     * them unchanged.
     */
    @SerializedName("min_app_version")
    public String minAppVersion = "-∞";

    @SerializedName("max_app_version")
    public String maxAppVersion = "+∞";

    @SerializedName("old_version_auto_upgrade")
    public boolean oldVersionAutoUpgrade;

    /**
     * Whether the component came through the V3 pull; not parcelled.
     */
    public boolean isV3Comp;

    /**
     * Each pair is cached on the first call to its getter and never rebuilt, so a pair already
     * created does not see later changes to the underlying strings; the cache is not parcelled.
     */
    private Pair<String, String> sevenzPair;
    private Pair<String, String> sevenzDiffPair;
    private Pair<String, String> zipPair;
    private Pair<String, String> zipDiffPair;
    private Pair<String, String> brotliPair;
    private Pair<String, String> brotliDiffPair;


    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side needs the
     * same change at the same position on the other, or every later field is misread.
     */
    protected RemoteComponentInfo(Parcel in) {
        numericId = in.readLong();
        componentId = in.readString();
        buildNumber = in.readString();
        cpntSort = in.readInt();
        sortSeq = in.readInt();
        version = in.readString();
        dirName = in.readString();
        type = in.readString();
        privateProperties = in.readString();
        autoUpgrade = in.readByte() != 0;
        backgroundDownload = in.readByte() != 0;
        securityLevel = in.readInt();
        mcmGroupEnName = in.readString();
        deployId = in.readLong();
        securityKey = in.readString();
        basicInfoMd5 = in.readString();
        virtualVersion = in.readString();
        releaseStage = in.readInt();
        // createStringArrayList returns null when writeStringList wrote a null list, so tags can
        // come back null even though it defaults to an empty list.
        tags = in.createStringArrayList();
        dirSchemas = in.createStringArrayList();
        flatSo = in.readByte() != 0;
        diffFlag = in.readByte() != 0;
        brotliDiffUrl = in.readString();
        brotliDiffSignkey = in.readString();
        sevenzDiffUrl = in.readString();
        sevenzDiffSignkey = in.readString();
        zipDiffUrl = in.readString();
        zipDiffSignkey = in.readString();
        urlBrotli = in.readString();
        signkeyBrotli = in.readString();
        urlSevenz = in.readString();
        signkeySevenz = in.readString();
        url = in.readString();
        signkey = in.readString();
        // urlsResolved travels with the parcel, so a copy keeps both the resolved URLs and the
        // flag saying resolveUrls already ran.
        urlsResolved = in.readByte() != 0;
        minAppVersion = in.readString();
        maxAppVersion = in.readString();
        oldVersionAutoUpgrade = in.readByte() != 0;
    }

    public static final Creator<RemoteComponentInfo> CREATOR =
            new Creator<RemoteComponentInfo>() {
        @Override
        public RemoteComponentInfo createFromParcel(Parcel in) {
            return new RemoteComponentInfo(in);
        }

        @Override
        public RemoteComponentInfo[] newArray(int size) {
            return new RemoteComponentInfo[size];
        }
    };

    public RemoteComponentInfo() {
    }

    /**
     * Copies a subset of fields into a new LocalComponentInfo and stamps the install time with the
     * current clock. dirSchemas and tags are assigned by reference, so both objects share those
     * lists. URLs, sign keys and security fields are not carried over.
     */
    public static LocalComponentInfo toLocalInfo(RemoteComponentInfo remoteInfo) {
        LocalComponentInfo ret = new LocalComponentInfo();
        ret.uniqueName = remoteInfo.componentId;
        ret.dirName = remoteInfo.dirName;
        ret.version = remoteInfo.version;
        ret.type = remoteInfo.type;
        ret.buildNumber = remoteInfo.buildNumber;
        ret.privateProperties = remoteInfo.privateProperties;
        ret.upgradeType = remoteInfo.autoUpgrade ? 1 : 0;
        ret.mcmGroupEnName = remoteInfo.mcmGroupEnName;
        ret.schemas = remoteInfo.dirSchemas;
        ret.tags = remoteInfo.tags;
        ret.setInstallTime(System.currentTimeMillis());
        ret.flatSo = remoteInfo.flatSo;
        ret.basicInfoMd5 = remoteInfo.basicInfoMd5;
        ret.minAppVersion = remoteInfo.minAppVersion;
        ret.maxAppVersion = remoteInfo.maxAppVersion;
        return ret;
    }

    /**
     * Pairs the 7z URL with its sign key; the URL ends in .7z only if resolveUrls ran before this
     * pair was first cached.
     */
    public Pair<String, String> getSevenzPair() {
        if (sevenzPair == null) {
            sevenzPair = Pair.create(urlSevenz, signkeySevenz);
        }
        return sevenzPair;
    }

    public Pair<String, String> getSevenzDiffPair() {
        if (sevenzDiffPair == null) {
            sevenzDiffPair = Pair.create(sevenzDiffUrl, sevenzDiffSignkey);
        }
        return sevenzDiffPair;
    }

    /**
     * Uses the plain url and signkey fields, which resolveUrls sets to the .zip address.
     */
    public Pair<String, String> getZipPair() {
        if (zipPair == null) {
            zipPair = Pair.create(url, signkey);
        }
        return zipPair;
    }

    public Pair<String, String> getZipDiffPair() {
        if (zipDiffPair == null) {
            zipDiffPair = Pair.create(zipDiffUrl, zipDiffSignkey);
        }
        return zipDiffPair;
    }

    public Pair<String, String> getBrotliPair() {
        if (brotliPair == null) {
            brotliPair = Pair.create(urlBrotli, signkeyBrotli);
        }
        return brotliPair;
    }

    public Pair<String, String> getBrotliDiffPair() {
        if (brotliDiffPair == null) {
            brotliDiffPair = Pair.create(brotliDiffUrl, brotliDiffSignkey);
        }
        return brotliDiffPair;
    }

    /**
     * Builds each package URL from the delegate's base URL, then sets diffFlag by comparing with
     * the local copy from the file manager. Sign keys and the 7z and zip diff URLs are left
     * untouched.
     */
    public void resolveUrls() {
        urlsResolved = true;
        String refUrl = VitaContext.getDelegate().getBaseUrl();
        // securityLevel 1 selects the aes path; any other value, including 0, selects the plain
        // one.
        refUrl +=
                (securityLevel == 1 ? "/volantis3-open/aes/component" : "/volantis3-open/component");
        // The "/flat" segment is added only for a split package with flatSo set, and it never
        // appears in the diff URL.
        String refFlatPath =
                (VitaUtils.isSplitPackage(componentId) && flatSo) ? "/flat" : "";
        // Example: base B, securityLevel 0, buildNumber "12", componentId "foo", not flat, gives
        // B/volantis3-open/component/12/foo.br, and likewise .7z and .zip below.
        urlBrotli =
                (refUrl
                        + refFlatPath
                        + SafeCalls.formatSafely("/%s/%s.%s", buildNumber, componentId, "br"));

        urlSevenz =
                (refUrl
                        + refFlatPath
                        + SafeCalls.formatSafely("/%s/%s.%s", buildNumber, componentId, "7z"));

        url = (refUrl
                + refFlatPath
                + SafeCalls.formatSafely("/%s/%s.%s", buildNumber, componentId, "zip"));

        LocalComponentInfo localComponentInfo =
                VitaContext.getFileManager().getLocalComponent(componentId);
        // A diff applies only when a local copy exists and its build number differs;
        // TextUtils.equals treats two nulls as equal, so if both are missing there is no diff.
        boolean tmpDiff = localComponentInfo != null && !TextUtils.equals(localComponentInfo.buildNumber, buildNumber);

        if (tmpDiff) {
            // Drops the diff case for a split package whose local copy is not flat and has an
            // empty absolute files directory.
            if (VitaUtils.isSplitPackage(componentId)
                    && !localComponentInfo.flatSo
                    && TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                tmpDiff = false;
            }
        }

        // diffFlag is always overwritten, while brotliDiffUrl keeps its earlier value when
        // diffFlag is false.
        diffFlag = tmpDiff;
        if (diffFlag) {
            // Example: local build "10", remote build "12", id "foo" appends /diff/0/10/12/foo.br
            // to the base and security path; an empty local build number is written as "0".
            refUrl +=
                    SafeCalls.formatSafely(
                            "/diff/0/%s/%s/%s.%s",
                            TextUtils.isEmpty(localComponentInfo.buildNumber) ? "0" : localComponentInfo.buildNumber,
                            buildNumber,
                            componentId,
                            "br");
            brotliDiffUrl = refUrl;
        }
    }

    /**
     * Empties the brotli diff URL; a brotliDiffPair cached earlier keeps the old value.
     */
    public void clearBrotliDiffUrl() {
        brotliDiffUrl = "";
    }

    public void clearBrotliUrl() {
        urlBrotli = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints componentId:version, e.g. "foo:1.0", or "foo:null" when version is unset.
     */
    @Override
    public String toString() {
        return componentId + ":" + version;
    }

    /**
     * Each field written here must be read back at the same position by the Parcel constructor;
     * booleans travel as single bytes, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(numericId);
        dest.writeString(componentId);
        dest.writeString(buildNumber);
        dest.writeInt(cpntSort);
        dest.writeInt(sortSeq);
        dest.writeString(version);
        dest.writeString(dirName);
        dest.writeString(type);
        dest.writeString(privateProperties);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(securityLevel);
        dest.writeString(mcmGroupEnName);
        dest.writeLong(deployId);
        dest.writeString(securityKey);
        dest.writeString(basicInfoMd5);
        dest.writeString(virtualVersion);
        dest.writeInt(releaseStage);
        dest.writeStringList(tags);
        dest.writeStringList(dirSchemas);
        dest.writeByte((byte) (flatSo ? 1 : 0));
        dest.writeByte((byte) (diffFlag ? 1 : 0));
        dest.writeString(brotliDiffUrl);
        dest.writeString(brotliDiffSignkey);
        dest.writeString(sevenzDiffUrl);
        dest.writeString(sevenzDiffSignkey);
        dest.writeString(zipDiffUrl);
        dest.writeString(zipDiffSignkey);
        dest.writeString(urlBrotli);
        dest.writeString(signkeyBrotli);
        dest.writeString(urlSevenz);
        dest.writeString(signkeySevenz);
        dest.writeString(url);
        dest.writeString(signkey);
        dest.writeByte((byte) (urlsResolved ? 1 : 0));
        dest.writeString(minAppVersion);
        dest.writeString(maxAppVersion);
        dest.writeByte((byte) (oldVersionAutoUpgrade ? 1 : 0));
    }
}
