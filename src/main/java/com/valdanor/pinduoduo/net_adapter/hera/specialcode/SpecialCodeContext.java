/*
 * Empty marker type passed through to special-code handlers; it carries no data.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

public interface SpecialCodeContext {
    // 目前不携带任何信息
}
