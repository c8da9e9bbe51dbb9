/*
 * Volatile static flag that AlmightyExecutor reads when it builds its instance.
 */
package com.valdanor.almighty.client.queue;

public class ExecutorSwitch {
    private static volatile boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }
}
