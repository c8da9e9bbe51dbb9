/*
 * Registers this session with native code under the fixed session type "single" by calling the
 * native onRegister hook.
 */
package com.valdanor.almighty.ai.session;

/**
 * 单体场景基类
 */
public class AlmightySingleSessionJni extends AlmightyCommonSessionJni {

    @Override
    public boolean register(String componentName) {
        return onRegister("single");
    }

    protected native boolean onRegister(String sessionType);
}
