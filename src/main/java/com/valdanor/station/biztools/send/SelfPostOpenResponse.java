/*
 * Response entity for the self-post check. Its result holds a guide URL and the enable, auth and
 * waybill-binding flags.
 */
package com.valdanor.station.biztools.send;

import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 自送接货开通检测
 */

public class SelfPostOpenResponse extends StationBaseHttpEntity {
    public static class SelfPostOpenResult{
        public String guide_lego_url;
        public boolean enable;
        public boolean is_auth;
        /**
         * This is boxed, so a missing key leaves null, which is different from false.
         */
        public Boolean waybill_bind;
    }
    public SelfPostOpenResult result;
}
