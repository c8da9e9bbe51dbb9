/*
 * Integer codes 0x00 to 0x09 for pixel and tensor layouts, with UNKNOWN as zero.
 */
package com.valdanor.almighty.service.ai.config;

public interface AiDataTypePnn {

    int UNKNOWN 	= 0x00;
    int N8URGB 	    = 0x01;
    int N8UBGR 	    = 0x02;
    int NGRAY 	    = 0x03;
    int N8URGBA 	= 0x04;
    int N8UBGRA 	= 0x05;
    int NCHW_FLOAT 	= 0x06;
    int YUV_NV12    = 0x07;
    int YUV_NV21    = 0x08;
    int YUV_I420    = 0x09;
}
