/*
 * Registers this session with native code under the fixed session type "series" by calling the
 * native onRegister hook.
 */
package com.valdanor.almighty.ai.session;

/**
 * 序列场景基类
 */
public class AlmightySeriesSessionJni extends AlmightyCommonSessionJni {

    @Override
    public boolean register(String componentName) {
        return onRegister("series");
    }

    protected native boolean onRegister(String sessionType);
}
