/*
 * Holds the AB experiment switches for the Lego module. Each constant pairs an experiment key with
 * a fallback flag. isEnabled asks AbTest for that key and passes the fallback as the default
 * answer.
 */
package com.valdanor.pinduoduo.app_lego;

import com.valdanor.core.ab.AbTest;

public enum LegoAbExperiment {
    LEGO_V8_remove_child_fragment("ab_lego_android_remove_child_fragment_6230", false),
    LEGO_V8_container_no_init_expression("ab_lego_android_no_init_expression_6200", false),
    LEGO_V8_container_delay_loading("ab_lego_android_container_delay_loading_6170", false),
    LEGO_V8_init_7_1("ab_lego_android_init_7_1_6070", false),
    LEGO_V8_PRELOAD_INTERCEPTOR_RADICAL("ab_lego_android_router_interceptor_radical_5570", true),
    LEGO_PRELOAD_BUNDLE_CACHE_ENABLE("ab_lego_preload_bundle_cache_5280", true),
    LEGO_YOGA_PRE_INIT("ab_lego_android_yoga_preinit_5160", true),
    LEGO_PRELOAD_LISTENER("ab_lego_android_preload_5700", true),
    LEGO_SUBJECT_PRELOAD_NEW("ab_lego_android_subject_preload_new_4860", false),
    LEGO_SUBJECT_PRELOAD_V8("ab_lego_android_subject_preload_5180", false),
    LEGO_PRELOAD_SERVICE("ab_lego_preload_service_5280", true),
    LEGO_PMM_690("ab_lego_pmm_690", false),
    LEGO_ADD_STACK_PMM_6150("ab_lego_android_add_stack_6150", false),
    LEGO_ON_ERROR_6170("ab_lego_android_on_error_6170", false);

    private String abKey;
    /**
     * The false initializer never survives, because the only constructor always assigns
     * defaultValue from the constant's second argument.
     */
    private boolean defaultValue = false;

    LegoAbExperiment(String abKey, boolean defaultValue) {
        this.abKey = abKey;
        this.defaultValue = defaultValue;
    }

    public String getAbKey() {
        return abKey;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    /**
     * Value used when the AB test has no result.
     */
    public boolean isFallbackOn() {
        return getDefaultValue();
    }

    public boolean isEnabled() {
        // This queries AbTest on every call and caches nothing here. Repeated checks can therefore
        // see a new result if the experiment value changes.
        return AbTest.isTrue(getAbKey(), isFallbackOn());
    }
}
