package com.valdanor.pinduoduo.entity;

/**
 * A friend shown with a goods item (Goods.friend). This app reads none of its fields.
 */
public class Friend {
}
