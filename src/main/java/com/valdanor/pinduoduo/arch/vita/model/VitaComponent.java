/*
 * Getter-only view of a component that LocalComponentInfo.fromVitaComponent copies into a local
 * record.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.util.List;

public interface VitaComponent {
    String getCompId();

    String getVersion();

    String getDirName();

    String getType();

    String getBuildNumber();

    List<String> getTags();

    List<String> getSchemas();
}
