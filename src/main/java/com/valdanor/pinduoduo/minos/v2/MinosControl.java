package com.valdanor.pinduoduo.minos.v2;

import java.util.HashMap;

/**
 * Tag settings and score updates forwarded from Minos; Minos skips the call when no provider
 * exists.
 */
public interface MinosControl {
    void setTags(HashMap<String, String> tags);
    void setTag(String tag);
    void updateScore(boolean force);
}
