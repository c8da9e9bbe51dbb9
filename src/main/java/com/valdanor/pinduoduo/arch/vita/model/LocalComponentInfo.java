/*
 * Describes an installed component: id, version, directory, type, build, tags, schemas, install
 * time and the app version range it supports. Instances are made from a VitaComponent, copied
 * field by field, or restored from the JSON that toJson writes with org.json. Each key toJson
 * writes is the name Gson uses for that field. Equality and hashing go by uniqueName alone, and
 * isHitAppVersion checks the running app version against the min and max bounds.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalComponentInfo implements Serializable {
    private static final long serialVersionUID = -9183556590188529807L;

    private static final String TAG = "Vita.LocalComponentInfo";
    public static final int COMP_META_INFO_VERSION = 1;
    /**
     * A new instance, and fromJson without the key, get UNKNOWN; fromVitaComponent sets AUTO.
     */
    public static final int UPGRADE_TYPE_UNKNOWN = -1;
    public static final int UPGRADE_TYPE_MANUAL = 0;
    public static final int UPGRADE_TYPE_AUTO = 1;

    /**
     * Holds the component id; getCompId returns it, and equals and hashCode depend only on it.
     */
    @SerializedName("uniqueName")
    public String uniqueName;

    /**
     * Cached digest of the id; toJson and fromJson skip it, so after a JSON round trip
     * getCompIdMd5 recomputes it on first use.
     */
    @SerializedName("compIdMd5")
    private String compIdMd5;

    @SerializedName("version")
    public String version;

    @SerializedName("abs_files_dir")
    private String absFilesDir;

    @SerializedName("dirName")
    public String dirName;

    @SerializedName("type")
    public String type;

    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("upgrade_type")
    public int upgradeType = UPGRADE_TYPE_UNKNOWN;

    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();

    /**
     * Unlike tags, this list may be null: it has no initializer, and fromJson leaves it null when
     * dir_schemas is absent or empty.
     */
    @SerializedName("dir_schemas")
    public List<String> schemas;

    @SerializedName("use_new_dir")
    public boolean useNewDir = false;

    @SerializedName("flat_so")
    public boolean flatSo;

    @SerializedName("install_time")
    private long installTime;

    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    /**
     * "-∞" and "+∞" are sentinels meaning no lower or upper bound; isHitAppVersion compares them
     * as text and skips the version comparison for them.
     */
    @SerializedName("min_app_version")
    public String minAppVersion = "-∞";

    @SerializedName("max_app_version")
    public String maxAppVersion = "+∞";

    public String privateProperties;
    // 是否需要文件独立差分升级
    public boolean isFileSeparatePatching = false;
    public boolean isUsedFileSeparatePatch = false;

    /**
     * Copies every field into a new instance. schemas and tags get new lists, so adding to the
     * copy's lists leaves the source alone, and a null schemas becomes an empty list.
     */
    public static LocalComponentInfo copyLocalComponentInfo(LocalComponentInfo localCompInfo){
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = localCompInfo.uniqueName;
        info.compIdMd5 = localCompInfo.compIdMd5;
        info.version = localCompInfo.version;
        info.absFilesDir = localCompInfo.absFilesDir;
        info.dirName = localCompInfo.dirName;
        info.type = localCompInfo.type;
        info.buildNumber = localCompInfo.buildNumber;
        info.upgradeType = localCompInfo.upgradeType;
        info.mcmGroupEnName = localCompInfo.mcmGroupEnName;
        info.schemas = localCompInfo.schemas == null ? new ArrayList<>() : new ArrayList<>(localCompInfo.schemas);
        info.tags = new ArrayList<>(localCompInfo.tags);
        info.installTime = localCompInfo.installTime;
        info.flatSo = localCompInfo.flatSo;
        info.useNewDir = localCompInfo.useNewDir;
        info.basicInfoMd5 = localCompInfo.basicInfoMd5;
        info.privateProperties = localCompInfo.privateProperties;
        info.isFileSeparatePatching = localCompInfo.isFileSeparatePatching;
        info.isUsedFileSeparatePatch = localCompInfo.isUsedFileSeparatePatch;
        info.minAppVersion = localCompInfo.minAppVersion;
        info.maxAppVersion = localCompInfo.maxAppVersion;
        return info;
    }

    /**
     * Rebuilds an instance from toJson output. Missing string keys read back as empty strings
     * rather than null, and missing numbers and booleans as 0 and false. Malformed input is logged
     * and yields null instead of throwing.
     */
    public static LocalComponentInfo fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            LocalComponentInfo info = new LocalComponentInfo();
            info.uniqueName = jsonObject.optString("uniqueName");
            info.version = jsonObject.optString("version");
            info.absFilesDir = jsonObject.optString("abs_files_dir");
            info.dirName = jsonObject.optString("dirName");
            info.type = jsonObject.optString("type");
            info.buildNumber = jsonObject.optString("build_no");
            info.upgradeType = jsonObject.optInt("upgrade_type", UPGRADE_TYPE_UNKNOWN);
            info.mcmGroupEnName = jsonObject.optString("mcm_group_en_name");
            JSONArray jsonArray = jsonObject.optJSONArray("dir_schemas");
            // An empty or absent array leaves schemas null rather than creating an empty list.
            if (jsonArray != null && jsonArray.length() > 0) {
                int count = jsonArray.length();
                info.schemas = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    info.schemas.add(jsonArray.getString(i));
                }
            }
            jsonArray = jsonObject.optJSONArray("tags");
            // Here an empty or absent array keeps the initial empty tags list, so tags is never
            // null after fromJson.
            if (jsonArray != null && jsonArray.length() > 0) {
                int count = jsonArray.length();
                info.tags = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    info.tags.add(jsonArray.getString(i));
                }
            }
            info.installTime = jsonObject.optLong("install_time");
            info.flatSo = jsonObject.optBoolean("flat_so");
            info.useNewDir = jsonObject.optBoolean("use_new_dir");
            info.privateProperties = jsonObject.optString("privateProperties");
            info.isFileSeparatePatching = jsonObject.optBoolean("isFileSeparatePatching");
            info.isUsedFileSeparatePatch = jsonObject.optBoolean("isUsedFileSeparatePatch");
            info.basicInfoMd5 = jsonObject.optString("basic_info_md5");
            // Absent bounds fall back to the sentinels, so a record without them places no bound
            // on the app version.
            info.minAppVersion = jsonObject.optString("min_app_version", "-∞");
            info.maxAppVersion = jsonObject.optString("max_app_version", "+∞");

            return info;
        } catch (Exception e) {
            Logger.e(TAG, "fromJson exception", e);
        }

        return null;
    }

    /**
     * Maps a component description onto a new instance with upgradeType AUTO and the id digest
     * computed eagerly. absFilesDir, installTime and the version bounds keep their initial values.
     * The tags and schemas lists are stored as returned, without copying here.
     */
    public static LocalComponentInfo fromVitaComponent(VitaComponent vitaComponent) {
        LocalComponentInfo localComponentInfo = new LocalComponentInfo();
        localComponentInfo.uniqueName = vitaComponent.getCompId();
        localComponentInfo.compIdMd5 = Md5Utils.md5Of(vitaComponent.getCompId());
        localComponentInfo.dirName = vitaComponent.getDirName();
        localComponentInfo.version = vitaComponent.getVersion();
        localComponentInfo.type = vitaComponent.getType();
        localComponentInfo.buildNumber = vitaComponent.getBuildNumber();
        localComponentInfo.upgradeType = LocalComponentInfo.UPGRADE_TYPE_AUTO;
        List<String> tags = vitaComponent.getTags();
        // A null tags list is ignored, so the initial empty list stays and tags remains non-null.
        if (tags != null) {
            localComponentInfo.tags = tags;
        }
        localComponentInfo.schemas = vitaComponent.getSchemas();
        return localComponentInfo;
    }

    /**
     * Writes the fields fromJson reads, using the same keys. A null argument and any exception
     * while building both return an empty string, so callers cannot tell the two apart from the
     * result.
     */
    public static String toJson(LocalComponentInfo localComponentInfo) {
        if (localComponentInfo == null) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // In org.json, putting a null value removes the key, so null string fields are left
            // out and come back from fromJson as empty strings.
            jsonObject.put("uniqueName", localComponentInfo.uniqueName);
            jsonObject.put("version", localComponentInfo.version);
            jsonObject.put("abs_files_dir", localComponentInfo.absFilesDir);
            jsonObject.put("dirName", localComponentInfo.dirName);
            jsonObject.put("type", localComponentInfo.type);
            jsonObject.put("build_no", localComponentInfo.buildNumber);
            jsonObject.put("upgrade_type", localComponentInfo.upgradeType);
            jsonObject.put("mcm_group_en_name", localComponentInfo.mcmGroupEnName);
            jsonObject.put("dir_schemas", new JSONArray(localComponentInfo.schemas));
            jsonObject.put("tags", new JSONArray(localComponentInfo.tags));
            jsonObject.put("install_time", localComponentInfo.installTime);
            jsonObject.put("flat_so", localComponentInfo.flatSo);
            jsonObject.put("use_new_dir", localComponentInfo.useNewDir);
            jsonObject.put("privateProperties", localComponentInfo.privateProperties);
            jsonObject.put("isFileSeparatePatching", localComponentInfo.isFileSeparatePatching);
            jsonObject.put("isUsedFileSeparatePatch", localComponentInfo.isUsedFileSeparatePatch);
            jsonObject.put("basic_info_md5", localComponentInfo.basicInfoMd5);
            jsonObject.put("min_app_version", localComponentInfo.minAppVersion);
            jsonObject.put("max_app_version", localComponentInfo.maxAppVersion);

            return jsonObject.toString();
        } catch (Exception e) {
            Logger.e(TAG, "toJson exception", e);
        }

        return "";
    }

    /**
     * Two instances are equal when they are the same class and ObjectUtil.isEqual holds for their
     * uniqueName. Version, directory and the other fields are ignored, so two versions of one
     * component compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalComponentInfo that = (LocalComponentInfo) o;

        return ObjectUtil.isEqual(uniqueName, that.uniqueName);
    }

    public String getAbsFilesDir() {
        return absFilesDir;
    }

    public String getCompId() {
        return uniqueName;
    }

    /**
     * When the field is null or empty, computes the digest of getCompId and stores it for later
     * calls.
     */
    public String getCompIdMd5() {
        if (TextUtils.isEmpty(compIdMd5)) {
            compIdMd5 = Md5Utils.md5Of(getCompId());
        }

        return compIdMd5;
    }

    public String getCompVersion() {
        return version;
    }

    public long getInstallTime() {
        return installTime;
    }

    @Override
    public int hashCode() {
        // Hashes only uniqueName to agree with equals; with no name it falls back to the identity
        // hash.
        return uniqueName != null ? NullSafeOps.safeStringHashCode(uniqueName) : super.hashCode();
    }

    /**
     * Returns true when the running app version lies inside the min and max bounds. The lower
     * bound is checked first, and if it fails the method returns false before looking at the upper
     * bound. With both bounds at their sentinels, the result is true without any version
     * comparison.
     */
    public boolean isHitAppVersion() {
        String currentVersion = AppBuildConfig.getVersionName();

        boolean minLower = false;
        boolean maxLower = false;

        if (TextUtils.equals(minAppVersion, "-∞")) {
            minLower = true;
        } else {
            // The current version is passed first here, while the upper-bound check below passes
            // maxAppVersion first.
            minLower = VersionUtil.isVersionAtLeast(currentVersion, minAppVersion);
        }

        if (!minLower) {
            return false;
        }

        if (TextUtils.equals(maxAppVersion, "+∞")) {
            maxLower = true;
        } else {
            maxLower = VersionUtil.isVersionAtLeast(maxAppVersion, currentVersion);
        }

        return minLower && maxLower;
    }

    public void setAbsFilesDir(String absFilesDir) {
        this.absFilesDir = absFilesDir;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    @Override
    public String toString() {
        // Compact form of id, version, directory and the new-directory flag; other fields are left
        // out.
        return uniqueName + ":" + version +
                " dir: " + dirName +
                " useNewDir: " + useNewDir;
    }
}
