package com.valdanor.pinduoduo.entity;

/**
 * The dislike reasons offered for a goods item ("dislike_reason"). This app reads none of its
 * fields.
 */
public class DislikeReasonEntity {
}
