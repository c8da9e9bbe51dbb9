/*
 * Groups the string codes used as report tag values: each enum constant carries its code in a
 * public final value field, which callers read instead of the constant name. OutboundScene values
 * become the scene tag in the batch outbound and sign reports, and the other three enums follow
 * the same pattern.
 */
package com.valdanor.station.report;

/**
 * 上报类型定义
 */
public class ReportTypes {

    /**
     * 小店页面类型
     */
    public enum StationFlow {
        INBOUND ("inbound"),
        PREPARE ("prepare"),
        CABINET ("cabinet"),
        COMMUNICATE ("communicate"),
        BATCH_PRE("batch_pre"),
        BATCH ("batch"),
        /**
         * The code "rural_inbounds" differs in form from the constant name, so searching for the
         * reported value needs the code, not the name.
         */
        RURAL_INBOUND ("rural_inbounds"),
        RURAL_BATCH ("rural_batch"),
        ;
        public final String value;

        StationFlow(String value) {
            this.value = value;
        }
    }

    /**
     * 出库场景
     */
    public enum OutboundScene {
        /**
         * Constant names and codes differ here; for example, CAPTURE reports "photo_out" and
         * RURAL_SIGN reports "rural_out".
         */
        SCAN ("scan_out"),          // 扫码出库
        CAPTURE ("photo_out"),      // 拍照出库
        SEND ("send_sign"),         // 寄件签收
        BATCH ("batch_out"),        // 批量出库
        RURAL_SIGN ("rural_out"),    // 农村点位-代揽件出库
        RURAL_PACK_SIGN ("rural_package_out"),    // 农村点位-拣货出库(包裹维度)
        ;

        public final String value;

        OutboundScene(String value) {
            this.value = value;
        }
    }

    /**
     * 图片审核页面
     */
    public enum ImageReviewPage {
        DETAIL ("ImageReviewActivity"),
        BATCH ("BatchImageReviewActivity"),
        SEND ("BatchSignImageReviewActivity"),
        ;
        public final String value;

        ImageReviewPage(String value) {
            this.value = value;
        }
    }

    /**
     * 图片审核来源
     */
    public enum ImageReviewSource {
        DETAIL ("detail"),
        BATCH ("batch"),
        /**
         * Constants with the same name carry different codes across enums: SEND is "send_home"
         * here but "BatchSignImageReviewActivity" in ImageReviewPage and "send_sign" in
         * OutboundScene.
         */
        SEND ("send_home"),
        ;
        public final String value;

        ImageReviewSource(String value) {
            this.value = value;
        }
    }
}
