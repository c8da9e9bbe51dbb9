package com.valdanor.pinduoduo.entity;

/**
 * The group-buy part of a goods item (Goods.group). Only the group size is read in this app.
 */
public class Group {
    public int groupNum;
}
