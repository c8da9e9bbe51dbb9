package com.valdanor.pinduoduo.minos.v2;

import java.util.HashMap;

/**
 * API domain, API headers and score updates forwarded from Minos; Minos skips the call when no
 * provider exists.
 */
public interface MinosControl {
    void setApiHeaders(HashMap<String, String> headers);
    void setApiDomain(String domain);
    void updateScore(boolean force);
}
