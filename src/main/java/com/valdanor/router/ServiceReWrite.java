package com.valdanor.router;

/**
 * Given a target string, returns the replacement target.
 */
public interface ServiceReWrite {
    String rewrite(final String target);
}
