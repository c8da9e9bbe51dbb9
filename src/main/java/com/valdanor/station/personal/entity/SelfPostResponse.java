/*
 * Response body whose result holds a self-post status, which stays -1 unless assigned, a reason
 * and a return status.
 */
package com.valdanor.station.personal.entity;

import com.android.efix.b;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SelfPostResponse extends StationBaseHttpEntity {

    public static b efixTag;
    public SelfPostResult result;


    public static class SelfPostResult {
        public static b efixTag;
        public int self_post_status = -1;

        public String reason;
        public int pdd_on_line_return_status;
    }
}
