/*
 * Boolean check over a resource list for one component id and version.
 */
package com.valdanor.pinduoduo.arch.vita.callback;

import java.util.List;

public interface Verifier {
    boolean verify(List<String> resources, String compId, String version);
}
