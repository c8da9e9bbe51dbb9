/*
 * Holds one component's cached metadata as sent by the server: shared base fields plus a list of
 * release records, each marked gray (status 1) or released (status 2). updateRemoteInfo merges
 * incoming push items by overwriting the base fields, then replacing records through the gray or
 * release path so that at most one record of the incoming kind remains. buildGrayCompInfo and
 * buildReleaseCompInfo turn the first record of each kind back into a V3RemoteComponentInfo for
 * upload. The class round-trips through Gson, Java serialization and Android Parcel.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class V3RespCompInfo implements Parcelable, Serializable {

    /**
     * Defaults to an empty string; CompMetaInfoData stores the entry under this key, and
     * updateRemoteInfo ignores items whose componentId differs.
     */
    @SerializedName("cpnt_id")
    public String compId = "";
    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;

    /**
     * 是否允许后台下载
     */
    @SerializedName("background_download")
    public boolean backgroundDownload = false;
    @SerializedName("cpnt_sort")
    public int sort;

    @SerializedName("sort_seq")
    public int sortSeq;
    @SerializedName("type")
    public String type;
    @SerializedName("dir_name")
    public String dirName;
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";
    @SerializedName("private_properties")
    public String privateProperties;
    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    /**
     * Records stay in arrival order; the getters and builders below each use the first record with
     * the requested status.
     */
    @SerializedName("release_list")
    public List<V3CompRecord> recordList = new ArrayList<>();

    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();

    /**
     * Unlike recordList and tags, this list starts as null.
     */
    @SerializedName("dir_schemas")
    public List<String> schemas;

    @SerializedName("old_version_auto_upgrade")
    public boolean oldVersionAutoUpgrade;

    @SerializedName("virtual_version")
    public String virtualVersion;

    /**
     * releaseStatus 1/灰度中, 2/已发版
     */
    public static class V3CompRecord implements Parcelable, Serializable {
        @SerializedName("release_status")
        public int releaseStatus = 2;
        @SerializedName("version")
        public String version;
        @SerializedName("release_stage")
        public int releaseStage;
        @SerializedName("build_no")
        public String buildNo;
        @SerializedName("deploy_id")
        public long deployId;
        @SerializedName("security_key")
        public String securityKey;
        @SerializedName("security_level")
        public int securityLevel;

        /**
         * Open bounds by default; isValid keeps an entry only if some record's range covers the
         * current app version.
         */
        @SerializedName("min_app_version")
        public String minAppVersion = "-\u221e";
        @SerializedName("max_app_version")
        public String maxAppVersion = "+\u221e";

        public V3CompRecord() {
        }

        /**
         * Copies the release fields, including releaseStatus; the update paths then overwrite
         * releaseStatus with the status they manage.
         */
        public V3CompRecord(V3RemoteComponentInfo v3RemoteComponentInfo) {
            version = v3RemoteComponentInfo.version;
            releaseStage = v3RemoteComponentInfo.releaseStage;
            buildNo = v3RemoteComponentInfo.buildNumber;
            deployId = v3RemoteComponentInfo.deployId;
            securityKey = v3RemoteComponentInfo.securityKey;
            securityLevel = v3RemoteComponentInfo.securityLevel;
            releaseStatus = v3RemoteComponentInfo.releaseStatus;
            maxAppVersion = v3RemoteComponentInfo.maxAppVersion;
            minAppVersion = v3RemoteComponentInfo.minAppVersion;
        }

        /**
         * The Parcel implementation.
         */
        public static final Creator<V3CompRecord> CREATOR = new Creator<V3CompRecord>() {
            @Override
            public V3CompRecord createFromParcel(Parcel source) {
                return new V3CompRecord(source);
            }

            @Override
            public V3CompRecord[] newArray(int size) {
                return new V3CompRecord[size];
            }
        };

        /**
         * Reads in exactly the order writeToParcel writes, since Parcel values carry no names.
         */
        protected V3CompRecord(Parcel in) {
            version = in.readString();
            releaseStage = in.readInt();
            buildNo = in.readString();
            deployId = in.readLong();
            securityKey = in.readString();
            securityLevel = in.readInt();
            releaseStatus = in.readInt();
            maxAppVersion = in.readString();
            minAppVersion = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // must match the read order of V3CompRecord(Parcel)
            dest.writeString(version);
            dest.writeInt(releaseStage);
            dest.writeString(buildNo);
            dest.writeLong(deployId);
            dest.writeString(securityKey);
            dest.writeInt(securityLevel);
            dest.writeInt(releaseStatus);
            dest.writeString(maxAppVersion);
            dest.writeString(minAppVersion);
        }
    }

    public V3RespCompInfo() {
    }

    /**
     * Each boolean travels as one byte, 1 for true. The field order must stay the same as in
     * writeToParcel, and recordList relies on V3CompRecord.CREATOR to rebuild its elements.
     */
    protected V3RespCompInfo(Parcel in) {
        compId = in.readString();
        autoUpgrade = in.readByte() != 0;
        backgroundDownload = in.readByte() != 0;
        sort = in.readInt();
        sortSeq = in.readInt();
        type = in.readString();
        dirName = in.readString();
        mcmGroupEnName = in.readString();
        privateProperties = in.readString();
        basicInfoMd5 = in.readString();
        recordList = in.createTypedArrayList(V3CompRecord.CREATOR);
        tags = in.createStringArrayList();

        schemas = in.createStringArrayList();
        oldVersionAutoUpgrade = in.readByte() != 0;
        virtualVersion = in.readString();
    }

    /**
     * The Parcel implementation.
     */
    public static final Creator<V3RespCompInfo> CREATOR = new Creator<V3RespCompInfo>() {
        @Override
        public V3RespCompInfo createFromParcel(Parcel source) {
            return new V3RespCompInfo(source);
        }

        @Override
        public V3RespCompInfo[] newArray(int size) {
            return new V3RespCompInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the reading constructor field by field, so a new field must be added
        // at the same position in both.
        dest.writeString(compId);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(sort);
        dest.writeInt(sortSeq);
        dest.writeString(type);
        dest.writeString(dirName);
        dest.writeString(mcmGroupEnName);
        dest.writeString(privateProperties);
        dest.writeString(basicInfoMd5);
        dest.writeTypedList(recordList);
        dest.writeStringList(tags);
        dest.writeStringList(schemas);
        dest.writeByte((byte) (oldVersionAutoUpgrade ? 1 : 0));
        dest.writeString(virtualVersion);
    }

    /**
     * Entry for a component first seen in a push: the base fields come from the item, and its
     * single record keeps the item's own releaseStatus.
     */
    public V3RespCompInfo(V3RemoteComponentInfo v3RemoteComponentInfo) {
        updateBaseInfo(v3RemoteComponentInfo);
        recordList = new ArrayList<>();
        recordList.add(new V3CompRecord(v3RemoteComponentInfo));
    }


    // symmetry for updateBaseInfo
    private V3RemoteComponentInfo buildRemoteInfo(V3CompRecord record) {
        // Combines the base fields with one record's fields and marks the result as operation 1;
        // callers set releaseStatus on the result themselves.
        V3RemoteComponentInfo v3RemoteComponentInfo = new V3RemoteComponentInfo();
        v3RemoteComponentInfo.componentId = compId;

        v3RemoteComponentInfo.autoUpgrade = autoUpgrade;
        v3RemoteComponentInfo.backgroundDownload = backgroundDownload;
        v3RemoteComponentInfo.cpntSort = sort;
        v3RemoteComponentInfo.sortSeq = sortSeq;
        v3RemoteComponentInfo.type = type;
        v3RemoteComponentInfo.dirName = dirName;
        v3RemoteComponentInfo.mcmGroupEnName = mcmGroupEnName;
        v3RemoteComponentInfo.privateProperties = privateProperties;

        // 下面这些是record相关的
        v3RemoteComponentInfo.securityLevel = record.securityLevel;
        v3RemoteComponentInfo.version = record.version;
        v3RemoteComponentInfo.buildNumber = record.buildNo;
        v3RemoteComponentInfo.securityKey = record.securityKey;
        v3RemoteComponentInfo.deployId = record.deployId;
        v3RemoteComponentInfo.releaseStage = record.releaseStage;

        v3RemoteComponentInfo.operation = 1;

        // tags and schemas are assigned by reference, so changes to the result's lists also affect
        // this entry.
        v3RemoteComponentInfo.tags = tags;

        v3RemoteComponentInfo.dirSchemas = schemas;
        v3RemoteComponentInfo.basicInfoMd5 = basicInfoMd5;
        v3RemoteComponentInfo.oldVersionAutoUpgrade = oldVersionAutoUpgrade;

        v3RemoteComponentInfo.virtualVersion = virtualVersion;

        v3RemoteComponentInfo.resolveUrls();
        return v3RemoteComponentInfo;
    }


    /**
     * Overwrites every base field from the item, including compId, and leaves the records
     * untouched; null values in the item replace existing ones.
     */
    private void updateBaseInfo(V3RemoteComponentInfo v3RemoteComponentInfo) {
        autoUpgrade = v3RemoteComponentInfo.autoUpgrade;
        backgroundDownload = v3RemoteComponentInfo.backgroundDownload;
        compId = v3RemoteComponentInfo.componentId;
        sort = v3RemoteComponentInfo.cpntSort;
        sortSeq = v3RemoteComponentInfo.sortSeq;
        type = v3RemoteComponentInfo.type;
        mcmGroupEnName = v3RemoteComponentInfo.mcmGroupEnName;
        privateProperties = v3RemoteComponentInfo.privateProperties;
        dirName = v3RemoteComponentInfo.dirName;
        basicInfoMd5 = v3RemoteComponentInfo.basicInfoMd5;
        tags = v3RemoteComponentInfo.tags;
        schemas = v3RemoteComponentInfo.dirSchemas;
        oldVersionAutoUpgrade = v3RemoteComponentInfo.oldVersionAutoUpgrade;
        virtualVersion = v3RemoteComponentInfo.virtualVersion;
    }


    private void updateGrayRemoteInfo(V3RemoteComponentInfo v3RemoteComponentInfo) {

        // Example: records [released 1.0.0, gray 1.1.0] and incoming gray 1.2.0 give [released
        // 1.0.0, gray 1.2.0]. Incoming gray 1.0.0 gives [released 1.0.0], because that version is
        // already released.
        boolean addNewGrayRecord = true;

        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            // The two status checks are exclusive, so a record is removed at most once per pass.
            V3CompRecord v3CompRecord = iterator.next();
            // 若本地有灰度记录，清理
            if (v3CompRecord.releaseStatus == 1) {
                iterator.remove();
            }
            // 若本地有发版记录，进入详细逻辑判断
            if (v3CompRecord.releaseStatus == 2) {
                if (TextUtils.equals(v3CompRecord.version, v3RemoteComponentInfo.version)) {
                    // 若本地有已发版记录与收到的灰度版本一致，则不应该继续添加灰度记录了。
                    addNewGrayRecord = false;
                }
            }
        }

        // The new record is built from the item and forced to status 1, whatever status the item
        // carried.
        if (addNewGrayRecord) {
            V3CompRecord v3CompRecord = new V3CompRecord(v3RemoteComponentInfo);
            v3CompRecord.releaseStatus = 1;
            recordList.add(v3CompRecord);
        }
    }

    /**
     * Example: records [released 1.0.0, gray 1.1.0] and incoming release 1.1.0 give [released
     * 1.1.0], with the matching gray record dropped. Incoming release 1.2.0 gives [gray 1.1.0,
     * released 1.2.0].
     */
    private void updateReleaseRemoteInfo(V3RemoteComponentInfo v3RemoteComponentInfo) {

        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();

            // 若本地有已发布记录，清理
            if (v3CompRecord.releaseStatus == 2) {
                iterator.remove();
            }

            // 若本地有灰度记录，进入详细逻辑判断
            if (v3CompRecord.releaseStatus == 1) {
                // 记录的灰度版本与收到的发布版本一致，清理掉自己。
                if (TextUtils.equals(v3RemoteComponentInfo.version, v3CompRecord.version)) {
                    iterator.remove();
                }
            }
        }

        // A released record is always appended, so after this call exactly one status 2 record
        // exists.
        V3CompRecord v3CompRecord = new V3CompRecord(v3RemoteComponentInfo);
        v3CompRecord.releaseStatus = 2;
        recordList.add(v3CompRecord);
    }


    /**
     * Returns null when no status 1 record exists, which applyPullUpdate uses to skip the gray
     * item.
     */
    public V3RemoteComponentInfo buildGrayCompInfo() {
        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            if (v3CompRecord.releaseStatus == 1) {
                V3RemoteComponentInfo v3RemoteComponentInfo = buildRemoteInfo(v3CompRecord);
                v3RemoteComponentInfo.releaseStatus = 1;
                return v3RemoteComponentInfo;
            }
        }

        return null;
    }

    /**
     * Same search for status 2; each call returns a newly built object.
     */
    public V3RemoteComponentInfo buildReleaseCompInfo() {

        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            if (v3CompRecord.releaseStatus == 2) {
                V3RemoteComponentInfo v3RemoteComponentInfo = buildRemoteInfo(v3CompRecord);
                v3RemoteComponentInfo.releaseStatus = 2;
                return v3RemoteComponentInfo;
            }
        }

        return null;
    }



    /**
     * Return the versions of the first gray and the first released record, or null when there is
     * none; unlike getDefaultVersion in V3RequestCompInfo, no fallback version is returned.
     */
    public String getGrayVersion() {
        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            if (v3CompRecord.releaseStatus == 1) {
                return v3CompRecord.version;
            }
        }

        return null;
    }

    public String getReleaseVersion() {
        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            if (v3CompRecord.releaseStatus == 2) {
                return v3CompRecord.version;
            }
        }

        return null;
    }

    /**
     * 检查是否有更新
     */
    public boolean hasNewVersion(String targetVersion) {
        // 目标版本号为空且有记录,返回true
        if (TextUtils.isEmpty(targetVersion) && NullSafeOps.safeListSize(recordList) != 0) {
            return true;
        }

        // With a non-empty target, or an empty target and no records, the answer depends on
        // VersionUtil.isVersionHigher applied to each record's version in turn; an empty record
        // list gives false.
        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            // True as soon as any record's version is higher than the target, gray or released.
            if (VersionUtil.isVersionHigher(v3CompRecord.version, targetVersion)) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid() {

        // A split package is valid only when its stored virtual version equals the one the local
        // component store reports; other components skip this check.
        if (VitaUtils.isSplitPackage(compId)) {
            String currentVirtualVersion = VitaContext.getModuleProvider().getComponentStore().getVirtualVersion(compId);
            if (!TextUtils.equals(virtualVersion, currentVirtualVersion)) {
                return false;
            }
        }

        // At least one record must also have an app version range covering the current app, so an
        // entry with no records is never valid.
        for (Iterator<V3CompRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
            V3CompRecord v3CompRecord = iterator.next();
            if (VersionUtil.isCurrentVersionInRange(v3CompRecord.minAppVersion, v3CompRecord.maxAppVersion)) {
                return true;
            }
        }
        return false;
    }


    public void updateRemoteInfo(V3RemoteComponentInfo v3RemoteComponentInfo) {

        // Items for another component are ignored entirely, leaving base fields and records
        // untouched.
        if (!TextUtils.equals(v3RemoteComponentInfo.componentId, this.compId)) {
            return;
        }

        updateBaseInfo(v3RemoteComponentInfo);

        // Only status 2 takes the release path; every other status, not just 1, is handled as
        // gray.
        if (v3RemoteComponentInfo.releaseStatus == 2) {
            updateReleaseRemoteInfo(v3RemoteComponentInfo);
        } else {
            updateGrayRemoteInfo(v3RemoteComponentInfo);
        }
    }

}
