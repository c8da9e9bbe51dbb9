/*
 * Int constants naming frame data formats. SOURCE retention drops the annotation at compile time,
 * so the values travel as plain ints.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface VideoFormat {
    int NONE = 0;
    int NV21 = 1;
    int I420 = 2;
    int NV12 = 3;
    int JPG = 4;
    int TEXTURE = 5;
    int H264 = 6;
    int BITMAP = 7;
    int RGBA = 8;
    int RGB = 9;
}
