/*
 * Holds the app, device, network and user attributes as one mutable value, and defines equality,
 * hashing and a log string over them. equals compares every field, and compares the two payload
 * maps by map equality. equalsIgnoreCommonPayload repeats the same checks but sends commonPayload
 * through isCommonPayloadEqual, which looks only at the values under a caller-supplied list of
 * keys. hashCode mixes the same fields as equals, both maps included, in a fixed 31-multiplier
 * chain.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TitanAppInfo {
  /**
   * The Identify of Titan.
   */
  public String titanId;
  /**
   * The Version of App.
   */
  public String appVersion;
  public String userAgent;
  /**
   * OS type.
   */
  public int os;
  /**
   * The Name of App Channel.
   */
  public String channel;
  /**
   * The Producer of Mobile phone.
   */
  public String manufacurer;
  /**
   * The Model of Mobile phone.
   */
  public String model;
  /**
   * Current network type.
   */
  public int netType;
  /**
   * The Version of OS.
   */
  public String osVersion;
  /**
   * The Identity of package is repackage or new.
   */
  public boolean repackage;
  /**
   * Userid.
   */
  public String uid;
  /**
   * Compared and hashed like the other strings, but toString never prints it raw: it goes through
   * HeraNetUtils.mask.
   */
  public String accessToken;
  /**
   * Both equality methods compare this with HashMap.equals, so only the key and value pairs
   * matter, not insertion order.
   */
  public HashMap<String, String> customPayload;
  /**
   * In equals the whole map must match; in equalsIgnoreCommonPayload only the entries named by the
   * key list are compared.
   */
  public HashMap<String, String> commonPayload;
  public String cpuArch;
  public String rom;
  public String brand;

    /**
     * Returns true when both maps are null and false when exactly one is null. Otherwise it checks
     * only the keys in the list: for each non-empty key, the two looked-up values must be
     * TextUtils.equals. Entries under other keys are never examined, so a null or empty list makes
     * any two non-null maps equal. Example: keys ["a"] with {a=1,b=2} and {a=1,b=3} gives true,
     * while {a=1} and {a=2} gives false.
     */
    private boolean isCommonPayloadEqual(HashMap<String, String> commonPayload, HashMap<String, String> newCommonPayload, List<String> ignoreKeys) {
        if (commonPayload == null && newCommonPayload == null) {
            return true;
        } else if (commonPayload == null && newCommonPayload != null) {
            return false;
        } else if (commonPayload != null && newCommonPayload == null) {
            return false;
        }

        // The null check runs before safeListSize, so the iterator is built only for a non-empty
        // list.
        if (ignoreKeys != null && NullSafeOps.safeListSize(ignoreKeys) > 0) {
            Iterator<String> iterator = NullSafeOps.safeListIterator(ignoreKeys);
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Null or empty keys are skipped instead of being looked up.
                if(!TextUtils.isEmpty(key)) {
                    if (!TextUtils.equals((String) NullSafeOps.safeHashMapGet(commonPayload, key), (String) NullSafeOps.safeHashMapGet(newCommonPayload, key))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

  /**
   * Checks the primitive fields first, then each string, where a null field equals only a null
   * field, then both maps. Using getClass rather than instanceof means a subclass instance never
   * equals a plain TitanAppInfo.
   */
  @Override public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    TitanAppInfo asyncAppInfo = (TitanAppInfo) object;

    if (os != asyncAppInfo.os) return false;
    if (netType != asyncAppInfo.netType) return false;
    if (repackage != asyncAppInfo.repackage) return false;
    // When this field is null the other must also be null; otherwise safeStringEquals decides. The
    // same pattern repeats for every string below.
    if (titanId != null
        ? !NullSafeOps.safeStringEquals(titanId, asyncAppInfo.titanId)
        : asyncAppInfo.titanId != null) return false;
    if (appVersion != null
        ? !NullSafeOps.safeStringEquals(appVersion, asyncAppInfo.appVersion)
        : asyncAppInfo.appVersion != null) return false;
    if (userAgent != null
        ? !NullSafeOps.safeStringEquals(userAgent, asyncAppInfo.userAgent)
        : asyncAppInfo.userAgent != null) return false;
    if (channel != null
        ? !NullSafeOps.safeStringEquals(channel, asyncAppInfo.channel)
        : asyncAppInfo.channel != null) return false;
    if (manufacurer != null
        ? !NullSafeOps.safeStringEquals(manufacurer, asyncAppInfo.manufacurer)
        : asyncAppInfo.manufacurer != null) return false;
    if (model != null
        ? !NullSafeOps.safeStringEquals(model, asyncAppInfo.model)
        : asyncAppInfo.model != null) return false;
    if (osVersion != null
        ? !NullSafeOps.safeStringEquals(osVersion, asyncAppInfo.osVersion)
        : asyncAppInfo.osVersion != null) return false;
    if (uid != null
        ? !NullSafeOps.safeStringEquals(uid, asyncAppInfo.uid)
        : asyncAppInfo.uid != null) return false;
    if (accessToken != null
        ? !NullSafeOps.safeStringEquals(accessToken, asyncAppInfo.accessToken)
        : asyncAppInfo.accessToken != null) return false;
    if (rom != null
        ? !NullSafeOps.safeStringEquals(rom, asyncAppInfo.rom)
        : asyncAppInfo.rom != null) return false;
    if (brand != null
        ? !NullSafeOps.safeStringEquals(brand, asyncAppInfo.brand)
        : asyncAppInfo.brand != null) return false;
    if (cpuArch != null
        ? !NullSafeOps.safeStringEquals(cpuArch, asyncAppInfo.cpuArch)
        : asyncAppInfo.cpuArch != null) return false;
    // Plain HashMap.equals, so every entry of commonPayload must match here.
    if (commonPayload != null ? !commonPayload.equals(asyncAppInfo.commonPayload)
        : asyncAppInfo.commonPayload != null) return false;
    return customPayload != null ? customPayload.equals(asyncAppInfo.customPayload)
        : asyncAppInfo.customPayload == null;
  }

  /**
   * Uses the same checks in the same order as equals, except that commonPayload goes through
   * isCommonPayloadEqual with ignoreKeys. The key list affects no other field. This can return
   * true where equals returns false, for example when the maps differ only under a key that is not
   * listed.
   */
  public boolean equalsIgnoreCommonPayload(Object object, List<String> ignoreKeys) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    TitanAppInfo asyncAppInfo = (TitanAppInfo) object;

    if (os != asyncAppInfo.os) return false;
    if (netType != asyncAppInfo.netType) return false;
    if (repackage != asyncAppInfo.repackage) return false;
    if (titanId != null
        ? !NullSafeOps.safeStringEquals(titanId, asyncAppInfo.titanId)
        : asyncAppInfo.titanId != null) return false;
    if (appVersion != null
        ? !NullSafeOps.safeStringEquals(appVersion, asyncAppInfo.appVersion)
        : asyncAppInfo.appVersion != null) return false;
    if (userAgent != null
        ? !NullSafeOps.safeStringEquals(userAgent, asyncAppInfo.userAgent)
        : asyncAppInfo.userAgent != null) return false;
    if (channel != null
        ? !NullSafeOps.safeStringEquals(channel, asyncAppInfo.channel)
        : asyncAppInfo.channel != null) return false;
    if (manufacurer != null
        ? !NullSafeOps.safeStringEquals(manufacurer, asyncAppInfo.manufacurer)
        : asyncAppInfo.manufacurer != null) return false;
    if (model != null
        ? !NullSafeOps.safeStringEquals(model, asyncAppInfo.model)
        : asyncAppInfo.model != null) return false;
    if (osVersion != null
        ? !NullSafeOps.safeStringEquals(osVersion, asyncAppInfo.osVersion)
        : asyncAppInfo.osVersion != null) return false;
    if (uid != null
        ? !NullSafeOps.safeStringEquals(uid, asyncAppInfo.uid)
        : asyncAppInfo.uid != null) return false;
    if (accessToken != null
        ? !NullSafeOps.safeStringEquals(accessToken, asyncAppInfo.accessToken)
        : asyncAppInfo.accessToken != null) return false;
    if (rom != null
        ? !NullSafeOps.safeStringEquals(rom, asyncAppInfo.rom)
        : asyncAppInfo.rom != null) return false;
    if (brand != null
        ? !NullSafeOps.safeStringEquals(brand, asyncAppInfo.brand)
        : asyncAppInfo.brand != null) return false;
    if (cpuArch != null
        ? !NullSafeOps.safeStringEquals(cpuArch, asyncAppInfo.cpuArch)
        : asyncAppInfo.cpuArch != null) return false;
    // With a null ignoreKeys this step passes whenever both maps are non-null, or both are null.
    if (!isCommonPayloadEqual(commonPayload, asyncAppInfo.commonPayload, ignoreKeys)) return false;
    return customPayload != null ? customPayload.equals(asyncAppInfo.customPayload)
            : asyncAppInfo.customPayload == null;
  }

  /**
   * Standard 31-multiplier chain over the fields equals compares, using 0 for a null field and 1
   * or 0 for repackage; int overflow simply wraps. The order of the terms fixes the value, so
   * reordering these lines changes every hash.
   */
  @Override public int hashCode() {
    int result = titanId != null ? NullSafeOps.safeStringHashCode(titanId) : 0;
    result = 31 * result + (appVersion != null ? NullSafeOps.safeStringHashCode(appVersion) : 0);
    result = 31 * result + (userAgent != null ? NullSafeOps.safeStringHashCode(userAgent) : 0);
    result = 31 * result + os;
    result = 31 * result + (channel != null ? NullSafeOps.safeStringHashCode(channel) : 0);
    result = 31 * result + (manufacurer != null ? NullSafeOps.safeStringHashCode(manufacurer) : 0);
    result = 31 * result + (model != null ? NullSafeOps.safeStringHashCode(model) : 0);
    result = 31 * result + netType;
    result = 31 * result + (osVersion != null ? NullSafeOps.safeStringHashCode(osVersion) : 0);
    result = 31 * result + (repackage ? 1 : 0);
    result = 31 * result + (uid != null ? NullSafeOps.safeStringHashCode(uid) : 0);
    result = 31 * result + (accessToken != null ? NullSafeOps.safeStringHashCode(accessToken) : 0);
    result = 31 * result + (customPayload != null ? customPayload.hashCode() : 0);
    result = 31 * result + (commonPayload != null ? commonPayload.hashCode() : 0);
    result = 31 * result + (rom != null ? NullSafeOps.safeStringHashCode(rom) : 0);
    result = 31 * result + (brand != null ? NullSafeOps.safeStringHashCode(brand) : 0);
    result = 31 * result + (cpuArch != null ? NullSafeOps.safeStringHashCode(cpuArch) : 0);
    return result;
  }

  /**
   * Single-line description for logs. accessToken is the only field passed through
   * HeraNetUtils.mask, and the maps print through their own toString.
   */
  @Override public String toString() {
    return "TitanAppInfo{"
        + "titanId='"
        + titanId
        + '\''
        + ", appVersion='"
        + appVersion
        + '\''
        + ", userAgent='"
        + userAgent
        + '\''
        + ", os="
        + os
        + ", channel='"
        + channel
        + '\''
        + ", manufacurer='"
        + manufacurer
        + '\''
        + ", model='"
        + model
        + '\''
        + ", netType="
        + netType
        + ", osVersion='"
        + osVersion
        + '\''
        + ", repackage="
        + repackage
        + ", uid='"
        + uid
        + '\''
        + ", accessToken='"
        + HeraNetUtils.mask(accessToken)
        + '\''
        + ", cpuArch='"
        + cpuArch
        + '\''
        + ", rom='"
        + rom
        + '\''
        + ", brand='"
        + brand
        + '\''
        + ", customPayload="
        + customPayload
        + ", commonPayload="
        + commonPayload
        + '}';
  }
}
