/*
 * Turns a node into a component: a numeric type is looked up in ComponentRegistry, while a custom
 * name is resolved through the LegoContext's own builders. Both paths return null when nothing is
 * registered, and one shared instance serves all callers.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.node.Node;

public class ComponentFactory {

    private static volatile ComponentFactory instance;

    private ComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        // The volatile field and the second check inside the lock stop two racing threads from
        // each creating an instance.
        if (instance == null) {
            synchronized (ComponentFactory.class) {
                if (instance == null) {
                    instance = new ComponentFactory();
                }
            }
        }

        return instance;
    }

    public BaseComponent createComponent(int type, LegoContext context, Node node) {
        BaseComponent.ComponentFactory creator = ComponentRegistry.getCreator(type);
        if (creator != null) {
            return creator.create(context, node);
        }

        return null;
    }

    public BaseComponent createCustomComponent(String customName, LegoContext context, Node node) {
        BaseComponent.ComponentFactory creator = context.getComponentBuilder(customName);
        if (creator != null) {
            return creator.create(context, node);
        }

        return null;
    }
}
