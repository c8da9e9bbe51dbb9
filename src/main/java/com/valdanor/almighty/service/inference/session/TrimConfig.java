/*
 * Holds trimming rules: which end to discard and a length limit. The defaults are no discarding
 * and Integer.MAX_VALUE, and the fields are protected so subclasses can change them.
 */
package com.valdanor.almighty.service.inference.session;

/**
 * Trim配置
 */
public class TrimConfig {

    /**
     * Trim模式，None表示不丢弃
     */
    protected DiscardMode discardMode = DiscardMode.NONE;

    /**
     * 最大长度，默认为无穷大。
     */
    protected int maxLength = Integer.MAX_VALUE;

    public DiscardMode getDiscardMode() {
        return discardMode;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public enum DiscardMode {
        NONE,
        DISCARD_HEAD,
        DISCARD_TAIL
    }

}
