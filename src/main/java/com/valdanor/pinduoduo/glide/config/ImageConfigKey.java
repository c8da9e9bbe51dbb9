/*
 * Resolves the four image configuration keys from a ConfigProvider chosen at runtime. On first
 * use, getConfigImpl creates the class in BusinessRegistry.configClass by reflection and caches it
 * in the singleton. If no class is set, or creating it fails, each call gets a new
 * DefaultImageConfig and reflection is tried again on the next call.
 */
package com.valdanor.pinduoduo.glide.config;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.glide.business.BusinessRegistry;
import com.valdanor.pinduoduo.glide.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.glide.config.provider.DefaultImageConfig;
import com.valdanor.pinduoduo.reflect.Reflector;

public class ImageConfigKey {
    private static volatile ImageConfigKey instance;

    private ConfigProvider implCache;

    private ImageConfigKey() {
    }

    static ImageConfigKey getInstance() {
        if (instance == null) {
            instance = new ImageConfigKey();
        }
        return instance;
    }

    public static String getKeyOne() {
        return getConfigImpl().getConfigSource().getKeyOne();
    }

    public static String getKeyTwo() {
        return getConfigImpl().getConfigSource().getKeyTwo();
    }

    public static String getKeyThree() {
        return getConfigImpl().getConfigSource().getKeyThree();
    }

    public static String getKeyFour() {
        return getConfigImpl().getConfigSource().getKeyFour();
    }

    // 反射加载失败时回退到默认配置
    private static ConfigProvider getConfigImpl() {
        // Only a successful load is stored, so a null result leaves implCache null for the next
        // call.
        ConfigProvider impl = getInstance().implCache;
        if (impl == null) {
            impl = loadConfigImpl();
            getInstance().implCache = impl;
        }
        return impl == null ? new DefaultImageConfig() : impl;
    }

    /**
     * Returns null when configClass is unset or construction throws; the exception is logged, not
     * rethrown.
     */
    private static ConfigProvider loadConfigImpl() {
        Class implCls = BusinessRegistry.configClass;
        if (implCls != null) {
            try {
                ConfigProvider result = (ConfigProvider) Reflector.ofSubclass(implCls, ConfigProvider.class, "image").newInstance();
                return result;
            } catch (Exception e) {
                Logger.e("Image.ConfigKey", "implCls: %s, newInstance occur e: %s", implCls.toString(), e.toString());
                return null;
            }
        }
        return null;
    }
}
