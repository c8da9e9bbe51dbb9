package com.valdanor.pinduoduo.meepo.core.model;

/**
 * One button of a page's menu, as the page JSON lists it under "buttons"; nothing reads its fields
 * yet.
 */
public class MenuEntity {
}
