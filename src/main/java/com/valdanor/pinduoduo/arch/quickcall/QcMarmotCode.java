/*
 * Integer codes for error reports filed under module 30308, such as the keep-alive-forbidden code
 * that PreConnectQuickCall reports.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class QcMarmotCode {

    public static final class QcMarmotCode30308 {

        /**
         * Passed as the report module, and each constant below is passed as its error code.
         */
        public static final int MODULE = 30308;
        public static final int BASE = 0;

        /**
         * 超时时间异常 阀值上报
         */
        public static final int QC_MARMOT_FOR_CLEAR_REQUEST_TIMEOOUT_MODEL = 1;
        /**
         * 从client 中读取 callfactory 抛出异常
         */
        public static final int QC_MARMOT_FOR_QUICKCLIENT_GETCALLFACTORY_THROWABLE = 2;

        /**
         * 业务配置抛出异常
         */
        public static final int QC_MARMOT_FOR_QUICKCALL_BIZLOGIC_THROWABLE = 3;
        /**
         * 保持连接被禁用
         */
        public static final int QC_MARMOT_FOR_PRE_CONNTION_FORBIDEN = 4;


    }


}
