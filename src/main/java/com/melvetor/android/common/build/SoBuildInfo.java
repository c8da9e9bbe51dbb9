/*
 * Holds one native library's build entry as final fields: name, unique name, versions, md5 and a
 * build type, which is one of the four TYPE_ constants.
 */
package com.melvetor.android.common.build;

public class SoBuildInfo
{

    public static final int TYPE_SO_ASSETS = 4;
    public static final int TYPE_SO_BUILD_IN = 2;
    public static final int TYPE_SO_DYNAMIC = 3;
    public static final int TYPE_SO_LITE = 1;
    public final String compatVersion;
    public final String md5;
    public final String soName;
    public final int soBuildType;
    public final String uniqueName;
    public final String version;
    public final String virtualVersion;

    /**
     * The arguments map in order to virtualVersion, soName, compatVersion, md5, version,
     * uniqueName and soBuildType.
     */
    public SoBuildInfo(String s, String s1, String s2, String s3, String s4, String s5, 
            int i)
    {
        virtualVersion = s;
        soName = s1;
        compatVersion = s2;
        md5 = s3;
        version = s4;
        uniqueName = s5;
        soBuildType = i;
    }
}
