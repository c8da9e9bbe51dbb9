package com.valdanor.pinduoduo.entity;

/**
 * One specification of a SKU (its "specs" list, also kept by key in SkuEntity.specsMap). Nothing
 * in the app reads its fields yet, so it holds none.
 */
public class SpecsEntity {
}
