package com.valdanor.pinduoduo.vita.patch.diff;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The component diff formats this client can apply (see ComponentPatchImpl): brotli ("br"),
 * 7z ("7z"), and the plain zip diff, which is what any other type is applied as.
 */
public class PatchDiffTypes {
    private static final List<String> SUPPORTED = Collections.unmodifiableList(Arrays.asList("zip", "7z", "br"));

    public static List<String> supportedTypes() {
        return SUPPORTED;
    }
}
