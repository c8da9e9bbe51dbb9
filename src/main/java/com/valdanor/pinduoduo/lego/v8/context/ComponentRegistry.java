/*
 * Keeps two static tables keyed by the same integer component types: one maps a type to the
 * factory that creates it, the other to the class that factory produces. The static block fills
 * both with the built-in types, register lets a ModuleCallback add to them, and the getters read
 * them. Keep the tables in step. Components are created from the creator table, but
 * LegoManagerImpl compares an existing component's class with the class table to decide whether it
 * can be reused.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import com.valdanor.pinduoduo.lego.dependency.ModuleCallback;
import com.valdanor.pinduoduo.lego.v8.component.AbsoluteComponent;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.HListComponent;
import com.valdanor.pinduoduo.lego.v8.component.HorizontalScrollNode;
import com.valdanor.pinduoduo.lego.v8.component.ImageComponent;
import com.valdanor.pinduoduo.lego.v8.component.LegoTextComponent;
import com.valdanor.pinduoduo.lego.v8.component.ListComponent;
import com.valdanor.pinduoduo.lego.v8.component.LottieNode;
import com.valdanor.pinduoduo.lego.v8.component.RecyclerListComponent;
import com.valdanor.pinduoduo.lego.v8.component.RecylerHListComponent;
import com.valdanor.pinduoduo.lego.v8.component.ScrollComponent;
import com.valdanor.pinduoduo.lego.v8.component.TextComponent;
import com.valdanor.pinduoduo.lego.v8.component.VerticalScrollNode;
import com.valdanor.pinduoduo.lego.v8.component.YogaComponent;

import java.util.HashMap;
import java.util.Map;

public class ComponentRegistry {
    /**
     * Each factory object here is shared by every component of its type that gets created.
     */
    private static Map<Integer, BaseComponent.ComponentFactory> creators = new HashMap<>();
    private static Map<Integer, Class> componentClasses = new HashMap<>();

    static {
        safeMapPut(creators, 1, new ImageComponent.Factory());
        safeMapPut(componentClasses, 1, ImageComponent.class);

        safeMapPut(creators, 331, new HListComponent.HListComponentFactory());
        safeMapPut(componentClasses, 331, HListComponent.class);

        safeMapPut(creators, 4, new YogaComponent.Factory());
        safeMapPut(componentClasses, 4, YogaComponent.class);

        safeMapPut(creators, 18, new ListComponent.Factory());
        safeMapPut(componentClasses, 18, ListComponent.class);

        // Types 4 and 20 map to the same YogaComponent class, so a component built for one passes
        // the class check for the other and can be reused across them. The same holds for 116 and
        // 123 with AbsoluteComponent.
        safeMapPut(creators, 20, new YogaComponent.Factory());
        safeMapPut(componentClasses, 20, YogaComponent.class);

        safeMapPut(creators, 28, new TextComponent.TextComponentFactory());
        safeMapPut(componentClasses, 28, TextComponent.class);

        safeMapPut(creators, 298, new ScrollComponent.Factory());
        safeMapPut(componentClasses, 298, ScrollComponent.class);

        safeMapPut(creators, 336, new RecylerHListComponent.Factory());
        safeMapPut(componentClasses, 336, RecylerHListComponent.class);

        safeMapPut(creators, 86, new RecyclerListComponent.Factory());
        safeMapPut(componentClasses, 86, RecyclerListComponent.class);

        safeMapPut(creators, 116, new AbsoluteComponent.Factory());
        safeMapPut(componentClasses, 116, AbsoluteComponent.class);

        safeMapPut(creators, 117, new VerticalScrollNode.Factory());
        safeMapPut(componentClasses, 117, VerticalScrollNode.class);

        safeMapPut(creators, 118, new HorizontalScrollNode.Factory());
        safeMapPut(componentClasses, 118, HorizontalScrollNode.class);

        safeMapPut(creators, 123, new AbsoluteComponent.Factory());
        safeMapPut(componentClasses, 123, AbsoluteComponent.class);

        safeMapPut(creators, 80, new LottieNode.Factory());
        safeMapPut(componentClasses, 80, LottieNode.class);

        safeMapPut(creators, 5, new LegoTextComponent.Factory());
        safeMapPut(componentClasses, 5, LegoTextComponent.class);
    }

    /**
     * 获取标准组件的生成器
     *
     * @param type 标准组件的id
     * @return 标准组件的生成器
     */
    public static BaseComponent.ComponentFactory getCreator(int type) {
        return (BaseComponent.ComponentFactory) safeMapGet(creators, type);
    }


    public static Class getComponentClass(int type) {
        return (Class) safeMapGet(componentClasses, type);
    }


    /**
     * Passes the live maps rather than copies, so whatever the callback puts in is what later
     * getCreator and getComponentClass calls return. Call it before rendering any of the types it
     * adds.
     */
    public static void register(ModuleCallback callback) {
        callback.registerComponents(creators, componentClasses);
    }

}
