package com.valdanor.pinduoduo.entity;

/**
 * The special text of a goods item ("special_text"). This app reads none of its fields.
 */
public class SpecialText {
}
