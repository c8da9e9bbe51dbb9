/*
 * Wraps reflective access to one target class so that constructor calls, field writes and method
 * calls pass through the shared ReflectInterceptor. Each operation asks shouldIntercept and throws
 * ReflectInterceptedException on a veto, performs the lookup or call with access checks disabled,
 * reports caught failures through onReport before rethrowing them, and announces success through
 * onReflect. Lookups return FieldAccessor or MethodAccessor objects. These are inner instances
 * that reuse the outer reflector's interceptor, target class, optional superclass and business
 * name for their own checks.
 */
package com.valdanor.pinduoduo.reflect;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class Reflector<T> {

    private final Class<T> targetClass;
    private final String bizName;
    private final ReflectInterceptor interceptor;
    /**
     * Null unless the reflector was built with ofSubclass; it is passed with every onReflect call
     * so the interceptor can see the declared parent.
     */
    private Class<? super T> superClass = null;

    private Reflector(Class<T> targetClass, Class<? super T> superClass, String bizName) {
        this.targetClass = targetClass;
        this.superClass = superClass;
        this.bizName = bizName;
        this.interceptor =  ReflectInterceptorProvider.getInstance();
        // The hierarchy event fires once, at construction, and only when a superclass was given.
        if (superClass != null) {
            interceptor.onHierarchy(
                    new ClassHierarchyEvent(
                            targetClass, superClass, bizName));
        }
    }

    public static <T> Reflector<T> of(Class<T> clz, String bizName) {
        return new Reflector<>(clz, null, bizName);
    }

    /**
     * Loads the class by name first; initialize decides whether its static initializers run, and a
     * missing class throws ClassNotFoundException before any reflector exists.
     */
    public static Reflector forName(String name, boolean initialize, ClassLoader loader, String bizName)
            throws ClassNotFoundException {
        Class<?> clz = Class.forName(name, initialize, loader);
        return of(clz, bizName);
    }

    /**
     * 指定子类关联的父类
     */
    public static <T> Reflector<T> ofSubclass(Class<T> clz, Class<? super T> superClz, String bizName) {
        return new Reflector<>(clz, superClz,bizName);
    }

    /**
     * Sees only fields declared by clz itself, so an inherited field throws NoSuchFieldException.
     * A miss is reported only when isTopClz is true, and it is always rethrown. The veto check
     * comes after the lookup because it needs the found field, and setAccessible runs only once
     * the field passes.
     */
    private FieldAccessor findDeclaredField(Class<?> clz, String fieldName, boolean isTopClz) throws ReflectInterceptedException, NoSuchFieldException {
        Field tmpField;
        try {
            tmpField = clz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (isTopClz) { // 仅在最顶层clz时异常时上报
                reportException(ReflectAction.GET_DECLARED_FIELD, e);
            }
            throw e;
        }
        ReflectComponent component = new ReflectComponent(tmpField);
        // 被拦截时抛出异常
        if (interceptor.shouldIntercept(clz, component)) {
            throw new ReflectInterceptedException("[getDeclaredField] control intercepted reflect!");
        }
        tmpField.setAccessible(true);
        interceptor.onReflect(ReflectAction.GET_DECLARED_FIELD, clz, superClass, component, bizName);
        return new FieldAccessor(tmpField);
    }

    /**
     * Same flow as findDeclaredField; parameterTypes must match the declaration exactly, so a
     * method taking int needs int.class, not Integer.class.
     */
    private MethodAccessor findDeclaredMethod(Class<?> clz, String methodName,boolean isTopClz, Class<?>... parameterTypes) throws ReflectInterceptedException, NoSuchMethodException {
        Method tmpMethod;
        try {
            tmpMethod = clz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            if (isTopClz) {
                reportException(ReflectAction.GET_DECLARED_METHOD, e);
            }
            throw e;
        }
        ReflectComponent component = new ReflectComponent(tmpMethod);
        if (interceptor.shouldIntercept(clz, component)) {
            throw new ReflectInterceptedException("[getDeclaredMethod] control intercepted reflect!");
        }
        tmpMethod.setAccessible(true);
        interceptor.onReflect(ReflectAction.GET_DECLARED_METHOD, clz, superClass, component, bizName);
        return new MethodAccessor(tmpMethod);
    }

    /**
     * Both callers pass only non-null instances, since getClass would fail on null. The report
     * records the actual class name, and the operation still goes on afterwards.
     */
    private void reportClassMismatch(ReflectAction action, Object instance) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action.getActionName());
        params.put("biz", bizName);
        params.put("instance_authentic_class", instance.getClass().getName());
        interceptor.onReport(
                ReflectErrorType.CLASS_INSTANCE_UNMATCHED,
                targetClass,
                bizName, null, params);
    }

    /**
     * The map holds the action name, biz, exception class, message and full stack trace; message
     * may be null, which HashMap accepts.
     */
    private void reportException(ReflectAction action, Exception e) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action.getActionName());
        params.put("biz", bizName);
        params.put("exception", e.getClass().getName());
        params.put("message", e.getMessage());
        params.put("stack", Log.getStackTraceString(e));
        interceptor.onReport(
                ReflectErrorType.REFLECT_EXCEPTION,
                targetClass,
                bizName,
                null,
                params);
    }

    /**
     * Needs a no-argument constructor, which may be private. The veto check runs before any lookup
     * and passes a null component. Only the four listed exceptions are reported, each rethrown
     * unchanged; a constructor that throws arrives as InvocationTargetException.
     */
    public T newInstance() throws ReflectInterceptedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        T ins;
        if (interceptor.shouldIntercept(targetClass, null)) {
            throw new ReflectInterceptedException("[newInstance] control intercepted reflect!");
        }
        try {
            Constructor<T> constructor = targetClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            ins = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            reportException(ReflectAction.CLZ_NEW_INSTANCE, e);
            throw e;
        } catch (IllegalAccessException e) {
            reportException(ReflectAction.CLZ_NEW_INSTANCE, e);
            throw e;
        } catch (InstantiationException e) {
            reportException(ReflectAction.CLZ_NEW_INSTANCE, e);
            throw e;
        } catch (InvocationTargetException e) {
            reportException(ReflectAction.CLZ_NEW_INSTANCE, e);
            throw e;
        }
        // 反射成功监听
        interceptor.onReflect(ReflectAction.CLZ_NEW_INSTANCE, targetClass, superClass,null,bizName);
        return ins;
    }

    /**
     * Resolves through getDeclaredField on the target class only, passing true so that a missing
     * field is reported.
     */
    public FieldAccessor getField(String name) throws ReflectInterceptedException, NoSuchFieldException {
        return findDeclaredField(targetClass, name, true);
    }

    public MethodAccessor getMethod(String name, Class<?>... parameterTypes) throws ReflectInterceptedException, NoSuchMethodException {
        return findDeclaredMethod(targetClass, name, true, parameterTypes);
    }

    /**
     * An inner class, so each accessor uses its creating reflector's interceptor and metadata; it
     * exposes the wrapped field as a Member.
     */
    public class FieldAccessor implements Member {

        private final Field field;

        private FieldAccessor(Field field) {
            this.field = field;
        }

        /**
         * Every write is checked with shouldIntercept again, even though the lookup already
         * passed, so a veto can take effect between lookup and use.
         */
        public void set(Object instance, Object value) throws ReflectInterceptedException, IllegalAccessException {
            ReflectComponent component = new ReflectComponent(field);
            if (interceptor.shouldIntercept(targetClass, component)) {
                throw new ReflectInterceptedException("[set] control intercepted reflect!");
            }
            // Static fields ignore the instance, so they skip this check. If targetClass is Foo
            // and a Bar is passed, a CLASS_INSTANCE_UNMATCHED report names Bar, yet the write is
            // still attempted; Field.set then throws IllegalArgumentException, which is reported
            // and rethrown.
            if (!Modifier.isStatic(field.getModifiers()) && instance != null) {
                if (!targetClass.isInstance(instance)) {
                    reportClassMismatch(ReflectAction.SET, instance);
                }
            }
            // A null instance for a non-static field reaches Field.set, whose NullPointerException
            // is not caught here and so goes unreported.
            try {
                field.set(instance, value);
            } catch (IllegalAccessException e) {
                reportException(ReflectAction.SET, e);
                throw e;
            } catch (IllegalArgumentException e) {
                reportException(ReflectAction.SET, e);
                throw e;
            }
            interceptor.onReflect(ReflectAction.SET, targetClass, superClass, component, bizName);
        }

        @Override
        public Class<?> getDeclaringClass() {
            return field.getDeclaringClass();
        }

        @Override
        public int getModifiers() {
            return field.getModifiers();
        }

        @Override
        public String getName() {
            return field.getName();
        }

        @Override
        public boolean isSynthetic() {
            return field.isSynthetic();
        }
    }

    /**
     * Method counterpart of FieldAccessor, sharing the reflector's state in the same way.
     */
    public class MethodAccessor implements Member {

        private final Method method;

        private MethodAccessor(Method method) {
            this.method = method;
        }

        /**
         * Same checks as FieldAccessor.set; args must fit the parameter types after unboxing,
         * otherwise IllegalArgumentException is reported and rethrown.
         */
        public Object invoke(Object instance, Object... args) throws ReflectInterceptedException, IllegalAccessException, InvocationTargetException {
            ReflectComponent component = new ReflectComponent(method);
            if (interceptor.shouldIntercept(targetClass, component)) {
                throw new ReflectInterceptedException("[invoke] control intercepted reflect!");
            }
            if (!Modifier.isStatic(method.getModifiers()) && instance != null) {
                if (!targetClass.isInstance(instance)) {
                    reportClassMismatch(ReflectAction.INVOKE, instance);
                }
            }
            Object result;
            try {
                result = method.invoke(instance, args);
            } catch (IllegalAccessException e) {
                reportException(ReflectAction.INVOKE, e);
                throw e;
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the target method arrive wrapped in
                // InvocationTargetException and are reported before being rethrown.
                reportException(ReflectAction.INVOKE,e);
                throw e;
            } catch (IllegalArgumentException e){
                reportException(ReflectAction.INVOKE, e);
                throw e;
            }
            // Success is announced only after the call returns normally; result is null for void
            // methods.
            interceptor.onReflect(ReflectAction.INVOKE, targetClass, superClass,component, bizName);
            return result;
        }

        @Override
        public Class<?> getDeclaringClass() {
            return method.getDeclaringClass();
        }

        @Override
        public int getModifiers() {
            return method.getModifiers();
        }

        @Override
        public String getName() {
            return method.getName();
        }

        @Override
        public boolean isSynthetic() {
            return method.isSynthetic();
        }
    }

}
