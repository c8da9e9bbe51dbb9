package com.valdanor.pinduoduo.power.base;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The device's power profile: the average current (mA) of each component state ("cpu.active",
 * "screen.on", "wifi.controller.rx", ...) and of each CPU cluster and speed step, as the device
 * maker put it in the system's power_profile. It is read through the system's own power-profile
 * class; where the system does not give it, every figure is 0 and there are no clusters.
 */
public class PowerProfile {

    private static volatile PowerProfile instance;

    private final Object profile;

    public PowerProfile(Context context) {
        Object p = null;
        try {
            Class<?> clazz = Class.forName("com.android.internal.os.PowerProfile");
            p = clazz.getConstructor(Context.class).newInstance(context);
        } catch (Throwable t) {
            // the system's profile is not reachable: all figures 0
        }
        profile = p;
    }

    /** The shared profile, read once. */
    public static PowerProfile getInstance(Context context) {
        if (instance == null) {
            synchronized (PowerProfile.class) {
                if (instance == null) {
                    instance = new PowerProfile(context);
                }
            }
        }
        return instance;
    }

    private Object call(String[] names, Class<?>[] types, Object... args) {
        if (profile == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = profile.getClass().getMethod(name, types);
                return method.invoke(profile, args);
            } catch (Throwable ignore) {
                // try the next name the system may use
            }
        }
        return null;
    }

    private static double asDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0d;
    }

    private static int asInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** Average current of the named state, 0 when the profile has none. */
    public double getAveragePower(String type) {
        return asDouble(call(new String[]{"getAveragePower"}, new Class<?>[]{String.class}, type));
    }

    public int getNumCpuClusters() {
        return asInt(call(new String[]{"getNumCpuClusters"}, new Class<?>[0]));
    }

    public int getNumSpeedStepsInCluster(int cluster) {
        return asInt(call(new String[]{"getNumSpeedStepsInCpuCluster"}, new Class<?>[]{int.class}, cluster));
    }

    /** Average current of a cluster being active, apart from its cores' steps. */
    public double getAveragePowerForCluster(int cluster) {
        return asDouble(call(new String[]{"getAveragePowerForCpuCluster", "getAveragePowerForCpuScalingPolicy"},
                new Class<?>[]{int.class}, cluster));
    }

    /** Average current of a core of the cluster running at the speed step. */
    public double getAveragePowerForCpuStep(int cluster, int step) {
        return asDouble(call(new String[]{"getAveragePowerForCpuCore", "getAveragePowerForCpu", "getAveragePowerForCpuScalingStep"},
                new Class<?>[]{int.class, int.class}, cluster, step));
    }
}
