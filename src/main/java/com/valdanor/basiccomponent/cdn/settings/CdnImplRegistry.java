/*
 * Static slot where the CdnSettingsProvider subclass is registered; CdnConfigFacade reads it when
 * it loads the provider.
 */
package com.valdanor.basiccomponent.cdn.settings;

public class CdnImplRegistry {

    public static Class<? extends CdnSettingsProvider> implClass;

}
