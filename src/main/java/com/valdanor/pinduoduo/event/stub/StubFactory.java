package com.valdanor.pinduoduo.event.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds a proxy that does nothing and returns each primitive type's zero, or null for objects.
 */
public class StubFactory {
    public static <T> T createStub(Class<T> stubInterface) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The name of a primitive class is its keyword, such as "int", so the switch
                // matches it directly.
                String retType = method.getReturnType()
                        .getName();
                Object retVal;
                switch (retType) {
                    case "int":
                        // Each zero is boxed to the method's exact primitive type, since the proxy
                        // unboxes it as that type.
                        retVal = 0;
                        break;
                    case "short":
                        retVal = (short) 0;
                        break;
                    case "byte":
                        retVal = (byte) 0;
                        break;
                    case "char":
                        retVal = '\0';
                        break;
                    case "long":
                        retVal = 0L;
                        break;
                    case "float":
                        retVal = 0F;
                        break;
                    case "double":
                        retVal = 0D;
                        break;
                    case "boolean":
                        retVal = false;
                        break;
                    default:
                        // Covers object and void returns; any boolean result from the stub is
                        // false, so a stubbed Gate denies and never forces.
                        retVal = null;
                }
                return retVal;
            }

        };

        // Uses the interface's class loader so the proxy can see the interface type.
        return (T) Proxy.newProxyInstance(stubInterface.getClassLoader(), new Class[] { stubInterface },
                handler);
    }
}
