package com.valdanor.pinduoduo.apm.crash.capture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which native crash files this process has already taken up, so a file handed over
 * twice is reported once.
 */
class TombstoneMarker {

    private static final Set<String> marked = Collections.synchronizedSet(new HashSet<String>());

    /** Marks the file; false when it was marked before. */
    static boolean mark(String crashFile) {
        return crashFile != null && marked.add(crashFile);
    }
}
