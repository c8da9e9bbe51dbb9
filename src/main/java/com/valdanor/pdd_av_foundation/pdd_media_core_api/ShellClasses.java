/*
 * Registry of implementation classes, one static field per contract, which the shells and
 * factories instantiate through a no-argument constructor. A null field makes the matching shell
 * fall back to defaults. Setting a field after a shell has cached an instance does not change that
 * instance, while the static factories pick up the new class on their next call.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class ShellClasses {
    public static Class<? extends ExpConfig> expConfigClass;
    public static Class<? extends Logger2> loggerClass;
    public static Class<? extends FeatureSwitch> featureSwitchClass;
    public static Class<? extends Tracker> trackerClass;
    public static Class<? extends MediaEngine> mediaEngineClass;
    public static Class<? extends NumberConfig> numberConfigClass;
    public static Class<? extends BoolConfig> boolConfigClass;
    public static Class<? extends StatusProvider> statusClass;
    public static Class<? extends JsonParser2> jsonParserClass;
    public static Class<? extends DeviceCapability> capabilityClass;
    public static Class<? extends ImageLoader> imageLoaderClass;
    public static Class<? extends TimeSource> timeSourceClass;
    public static Class<? extends TaskExecutor> taskExecutorClass;
    public static Class<? extends ActivityChecker> activityCheckerClass;
    public static Class<? extends ResultCallback> callbackClass;
    public static Class<? extends SessionStarter> horizonClass;
    public static Class<? extends CompatController> pnnClass;

}
