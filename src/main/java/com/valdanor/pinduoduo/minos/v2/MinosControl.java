package com.valdanor.pinduoduo.minos.v2;

import java.util.HashMap;

/**
 * Tag and enable switches forwarded from Minos; Minos skips the call when no provider exists.
 */
public interface MinosControl {
    void setTags(HashMap<String, String> tags);
    void setTag(String tag);
    void setEnabled(boolean enabled);
}
