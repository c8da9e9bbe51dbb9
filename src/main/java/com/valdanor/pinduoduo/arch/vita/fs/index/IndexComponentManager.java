/*
 * Declares how index components are listed in full or fetched singly by name.
 */
package com.valdanor.pinduoduo.arch.vita.fs.index;

import java.util.List;

public interface IndexComponentManager {
    List<IndexComponent> getAllIndexComponents();
    IndexComponent getIndexComponent(String componentName);
}
