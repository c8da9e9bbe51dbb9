/*
 * Serializable text fragment with a colour and an int font value, used for Coupon's buttons and
 * price lists.
 */
package com.valdanor.pinduoduo.entity;

import java.io.Serializable;

public class CouponItemDescription implements Serializable {

    private static final long serialVersionUID = -1538759141452617586L;

    public String txt;
    public String color;
    public int font;

}
