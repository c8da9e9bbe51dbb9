/*
 * Builds a smart-crop operation string from a picture type, optional width and height ranges and a
 * required size limit. buildOperationString writes the type, then the width, then the height, then
 * the size limit. It returns null when the type is missing or the limit is not positive.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.core.log.Logger;

public class SmartImageOperations {

    /**
     * Each type carries the number written into the string, from 0 for the first banner style to 5
     * for the long type.
     */
    public enum SmartPicType {
        SmartPicTypeBannerStyleOne(0),
        SmartPicTypeBannerStyleTwo(1),
        SmartPicTypeGoodsDetail(2),
        SmartPicTypeSku(3),
        SmartPicTypeWhiteBottomlayer(4),
        SmartPicTypeLong(5);

        private SmartPicType(int value) {
            this.code = value;
        }

        private int code;

        public int getCode() {
            return this.code;
        }
    }

    ;
    //图片横向最小值
    private int minWidth;
    //图片横向最大值
    private int maxWidth;
    //图片纵向最小值
    private int minHeight;
    //图片纵向最大值
    private int maxHeight;
    //图片大小限制
    private int sizeLimit;
    //图片类型
    private SmartPicType picType;

    /**
     * Example: type SmartPicTypeSku, minWidth 100, maxWidth 0, no height bounds and sizeLimit 500
     * give imageSmartCut/type/3/width/100-/sizeLimit/500.
     */
    public String buildOperationString() {
        StringBuilder result = new StringBuilder();
        if (null == picType) {
            Logger.e("SmartImageOperations", "getSmartImageOperationsStr:error:smartPicType is null");
            return null;
        }
        result.append("imageSmartCut" + "/");
        result.append("type" + "/");
        result.append(picType.getCode() + "/");
        // A full range is written as min-max, an open upper end as min- and an open lower end as
        // -max. If neither bound is positive, or maxWidth is positive but below minWidth, the
        // width part is left out.
        if (minWidth > 0 && maxWidth >= minWidth) {
            result.append("width" + "/");
            result.append(minWidth + "");
            result.append("-");
            result.append(maxWidth + "");
            result.append("/");
        } else if (minWidth > 0 && maxWidth == 0) {
            result.append("width" + "/");
            result.append(minWidth + "");
            result.append("-");
            result.append("/");
        } else if (minWidth == 0 && maxWidth > 0) {
            result.append("width" + "/");
            result.append("-");
            result.append(maxWidth + "");
            result.append("/");
        }

        // Height follows the same rules as width.
        if (minHeight > 0 && maxHeight >= minHeight) {
            result.append("height" + "/");
            result.append(minHeight + "");
            result.append("-");
            result.append(maxHeight + "");
            result.append("/");
        } else if (minHeight > 0 && maxHeight == 0) {
            result.append("height" + "/");
            result.append(minHeight + "");
            result.append("-");
            result.append("/");
        } else if (minHeight == 0 && maxHeight > 0) {
            result.append("height" + "/");
            result.append("-");
            result.append(maxHeight + "");
            result.append("/");
        }

        // The limit is the last segment and gets no trailing slash.
        if (sizeLimit > 0) {
            result.append("sizeLimit" + "/");
            result.append(sizeLimit + "");
        } else {
            Logger.e("SmartImageOperations", "getSmartImageOperationsStr:error:sizelimit is null");
            return null;
        }
        return result.toString();
    }
}
