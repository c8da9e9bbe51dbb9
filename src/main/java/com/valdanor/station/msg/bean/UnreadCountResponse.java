/*
 * Unread-count result holding separate notify and announcement counts.
 */
package com.valdanor.station.msg.bean;

public class UnreadCountResponse {
    public class UnreadCountResult {
        public int notify;
        public int announcement;
    }
}
