// Stand-in for the fdk-aac native codec library (libfdkaac, downloaded at run time): no native
// library is loaded here, so no encoder or decoder handle is ever given (0) and the download does
// nothing; callers take their no-codec paths.
package com.valdanor.fdkaac;

public class FdkAAC {
    public static void triggerDownloadLib() {
    }

    public static long getEncoderHandle(int type) {
        return 0;
    }

    public static long getDecoderHandle(int type) {
        return 0;
    }
}
