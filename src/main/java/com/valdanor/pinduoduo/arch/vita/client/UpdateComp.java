/*
 * Names a component together with an optional version, build number, private properties, biz types
 * and a flat-so-diff flag. It is read from JSON through Gson, written to an Android Parcel, and
 * built by static factories from a LocalComponentInfo, a ComponentEntry, or just a name and
 * version. Any field a factory does not know is left null or false.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentEntry;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateComp implements Parcelable, Serializable {

    private static final long serialVersionUID = -3671266792271756099L;

    @SerializedName("cpnt_id")
    public String uniqueName;

    @SerializedName("bizTypes")
    public List<String> bizTypes;

    @SerializedName("version")
    public String version;

    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("flat_so_diff")
    public boolean flatSoDiff;

    @SerializedName("private_properties")
    public String privateProperties;

    /**
     * Reads in the order writeToParcel writes, which matches the constructor's parameter order but
     * not the field declaration order.
     */
    protected UpdateComp(Parcel in) {
        uniqueName = in.readString();
        version = in.readString();
        buildNumber = in.readString();
        privateProperties = in.readString();
        bizTypes = in.createStringArrayList();
        flatSoDiff = in.readByte() != 0;
    }

    public static final Creator<UpdateComp> CREATOR =
            new Creator<UpdateComp>() {
        @Override
        public UpdateComp createFromParcel(Parcel in) {
            return new UpdateComp(in);
        }

        @Override
        public UpdateComp[] newArray(int size) {
            return new UpdateComp[size];
        }
    };

    public UpdateComp(String uniqueName,
                      String version,
                      String buildNumber,
                      String privateProperties,
                      List<String> bizTypes,
                      boolean flatSoDiff) {
        this.uniqueName = uniqueName;
        this.version = version;
        this.buildNumber = buildNumber;
        this.privateProperties = privateProperties;
        this.bizTypes = bizTypes;
        this.flatSoDiff = flatSoDiff;
    }

    /**
     * flatSoDiff is true when the local copy is flat or has a non-empty absolute files directory;
     * bizTypes is left null.
     */
    public static UpdateComp fromLocal(LocalComponentInfo local) {
        return new UpdateComp(
                local.uniqueName, local.version, local.buildNumber,
                local.privateProperties, null,
                local.flatSo || !TextUtils.isEmpty(local.getAbsFilesDir()));
    }

    /**
     * Leaves buildNumber, privateProperties and bizTypes null and flatSoDiff false.
     */
    public static UpdateComp ofVersion(String uniqueName, String version) {
        return new UpdateComp(uniqueName, version, null, null, null, false);
    }

    /**
     * Copies the name, version and build number from the entry; the rest stays null or false.
     */
    public static UpdateComp fromFsInfo(ComponentEntry componentEntry) {
        return new UpdateComp(componentEntry.getUniqueName(), componentEntry.getVersion(),
                componentEntry.getBuildNumber(), null, null, false);
    }

    public static UpdateComp ofName(String uniqueName) {
        return new UpdateComp(uniqueName, null, null, null, null, false);
    }

    /**
     * Returns a new empty list for null or empty input, skips null elements and keeps iteration
     * order; e.g. [a, null, b] yields two entries built by fromLocal.
     */
    public static List<UpdateComp> fromLocalList(Collection<LocalComponentInfo> localList) {
        if (localList != null && localList.size() > 0) {
            List<UpdateComp> ret = new ArrayList<>();
            for (LocalComponentInfo local : localList) {
                if (local != null) {
                    ret.add(fromLocal(local));
                }
            }
            return ret;
        } else {
            return new ArrayList<>(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints uniqueName:version, e.g. "foo:null" for an instance made by ofName.
     */
    @Override
    public String toString() {
        return uniqueName + ":" + version;
    }

    /**
     * The write order here must stay in step with the Parcel constructor; a null bizTypes list
     * comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueName);
        dest.writeString(version);
        dest.writeString(buildNumber);
        dest.writeString(privateProperties);
        dest.writeStringList(bizTypes);
        dest.writeByte((byte) (flatSoDiff ? 1 : 0));
    }
}
