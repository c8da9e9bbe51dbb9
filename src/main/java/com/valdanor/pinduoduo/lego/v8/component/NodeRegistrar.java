/*
 * Registers the text-family component types. Each numeric type id gets a factory in components and
 * its view class in viewMap, so both maps are keyed by the same ids.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.ModuleCallback;

import java.util.Map;

public class NodeRegistrar implements ModuleCallback {
    @Override
    public void registerComponents(Map<Integer, BaseComponent.ComponentFactory> components,
                              Map<Integer, Class> viewMap) {
        Integer tabsType = 82;
        NullSafeOps.safeMapPut(components, tabsType, new TabsComponent.Factory());
        NullSafeOps.safeMapPut(viewMap, tabsType, TabsComponent.class);

        Integer textAreaType = 85;
        NullSafeOps.safeMapPut(components, textAreaType, new TextAreaComponent.TextAreaFactory());
        NullSafeOps.safeMapPut(viewMap, textAreaType, TextAreaComponent.class);

        Integer inlineTextType = 3;
        NullSafeOps.safeMapPut(components, inlineTextType, new TextComponent2.Factory());
        NullSafeOps.safeMapPut(viewMap, inlineTextType, TextComponent2.class);

        Integer timerType = 170;
        NullSafeOps.safeMapPut(components, timerType, new TimerTextComponent.TimerTextFactory());
        NullSafeOps.safeMapPut(viewMap, timerType, TimerTextComponent.class);

        // 30 matches the type id in EditTextNode's own node description.
        Integer inputType = 30;
        NullSafeOps.safeMapPut(components, inputType, new EditTextNode.Factory());
        NullSafeOps.safeMapPut(viewMap, inputType, EditTextNode.class);

        // Id 121 reuses the tabs factory and class from id 82, so both ids build TabsComponent.
        Integer pagerType = 121;
        NullSafeOps.safeMapPut(components, pagerType, new TabsComponent.Factory());
        NullSafeOps.safeMapPut(viewMap, pagerType, TabsComponent.class);
    }
}
