package com.valdanor.pinduoduo.entity;

/**
 * The styled button of a goods item ("style_button"). This app reads none of its fields.
 */
public class StyleButton {
}
