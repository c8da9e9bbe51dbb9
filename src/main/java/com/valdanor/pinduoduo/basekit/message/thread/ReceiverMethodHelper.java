/*
 * Finds the MessageReceiver method that takes one parameter and caches it for reflective use.
 */
package com.valdanor.pinduoduo.basekit.message.thread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * @ClassName: ReceiverMethodHelper
 */
public class ReceiverMethodHelper {

    private static volatile Method method;

    synchronized public static Method getReceiverMethod() {
        if (method != null) {
            return method;
        }
        Method[] methods = MessageReceiver.class.getMethods();
        // Takes the first public one-parameter method that getMethods reports; getMethods returns
        // methods in no fixed order.
        for (Method temp : methods) {
            int modifiers = temp.getModifiers();
            if ((modifiers & Modifier.PUBLIC) != 0) {
                Class<?>[] types = temp.getParameterTypes();
                if (types.length == 1) {
                    method = temp;
                    break;
                }
            }
        }
        // A miss is logged and not cached, so each later call scans again.
        if (method == null) {
            Logger.e("MethodFind", "getMessageReceiverMethod is null");
        }
        return method;

    }
}
