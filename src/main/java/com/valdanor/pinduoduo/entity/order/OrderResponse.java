/*
 * Holds the order SN, group order id, prepay URL, paid flag, amount and server time.
 */
package com.valdanor.pinduoduo.entity.order;

public class OrderResponse {
    public String order_sn;
    public String group_order_id;
    public String prepay_url;
    public boolean is_paid;
    public long order_amount;
    public long server_time;
}
