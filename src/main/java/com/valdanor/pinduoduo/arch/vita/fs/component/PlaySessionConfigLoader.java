/*
 * Declares a contract for a store of local components that can be listed, looked up by unique
 * name, by component name, or by name plus version, and then removed or deleted. Implementations
 * report changes through registered listeners. The nested listener interface and notifyStateChange
 * have empty default bodies, so an implementer only writes the parts it needs.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.util.Collection;

public interface PlaySessionConfigLoader {
    /**
     * Every callback defaults to doing nothing, so a listener can override any subset of events.
     */
    public interface ComponentListener {
        default void onComponentAdded(LocalComponentInfo componentInfo, boolean byType) {
        }

        default void onComponentRemoved(LocalComponentInfo componentInfo, boolean byType) {
        }

        /**
         * Update and replace callbacks receive both the current and the next info.
         */
        default void onComponentUpdating(
                LocalComponentInfo currentInfo, LocalComponentInfo nextInfo, boolean allowBackground) {
        }

        default void onComponentUpdated(
                LocalComponentInfo currentInfo, LocalComponentInfo nextInfo, boolean allowBackground) {
        }

        default void onComponentReplaced(
                LocalComponentInfo currentInfo, LocalComponentInfo nextInfo, boolean immediately) {
        }

        default void onComponentEnabled(LocalComponentInfo componentInfo, boolean enabled) {
        }
    }

    /**
     * sync is a boxed Boolean, so it can also be null.
     */
    default void notifyStateChange(String uniqueName, boolean enable, Boolean sync) {
    }

    Collection<LocalComponentInfo> getAllComponents();

    LocalComponentInfo getComponent(String uniqueName);

    boolean containsComponent(LocalComponentInfo componentInfo);

    LocalComponentInfo findComponentByName(String componentName);

    LocalComponentInfo findComponent(String componentName, String version);

    boolean deleteComponentVersion(String componentName, String version, String reason);

    boolean removeComponent(LocalComponentInfo componentInfo);

    boolean deleteComponents(Collection<LocalComponentInfo> componentInfoList);

    void registerListener(ComponentListener listener);
}
