/*
 * Serializable request entry describing one locally held component, with Gson names mapping each
 * field to its JSON key. equals and hashCode both cover all six fields, so two entries match only
 * when every field is equal, and instances can serve as HashMap or HashSet keys; toString lists
 * the same fields for logging.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class V3FetchRequestComp implements Serializable {

    @SerializedName("cpnt_id")
    private String compId;
    @SerializedName("basic_info_md5")
    private String basicInfoMd5;
    @SerializedName("build_no")
    private String buildNo;
    @SerializedName("version")
    private String version;
    @SerializedName("virtual_version")
    private String virtualVersion;

    /**
     * The only primitive field, so equals compares it with == while the String fields go through
     * Objects.equals, which also treats two nulls as equal.
     */
    @SerializedName("flat_so_diff")
    private boolean flatSoDiff;

    public V3FetchRequestComp(String compId, String basicInfoMd5, String buildNo, String version,
            String virtualVersion, boolean flatSoDiff) {
        this.compId = compId;
        this.basicInfoMd5 = basicInfoMd5;
        this.buildNo = buildNo;
        this.version = version;
        this.virtualVersion = virtualVersion;
        this.flatSoDiff = flatSoDiff;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps a subclass instance from equaling
        // a base instance, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V3FetchRequestComp that = (V3FetchRequestComp) o;
        return Objects.equals(compId, that.compId)
                && Objects.equals(basicInfoMd5, that.basicInfoMd5)
                && Objects.equals(buildNo, that.buildNo)
                && Objects.equals(version, that.version)
                && Objects.equals(virtualVersion, that.virtualVersion)
                && flatSoDiff == that.flatSoDiff;

    }

    @Override
    public int hashCode() {
        return Objects.hash(compId, basicInfoMd5, buildNo, version, virtualVersion, flatSoDiff);
    }

    @Override
    public String toString() {
        return "V3FetchRequestComp{" +
                "compId='" + compId + '\'' +
                ", basicInfoMd5='" + basicInfoMd5 + '\'' +
                ", buildNo='" + buildNo + '\'' +
                ", version='" + version + '\'' +
                ", virtualVersion='" + virtualVersion + '\'' +
                ", flatSoDiff=" + flatSoDiff +
                '}';
    }
}
