/*
 * Reads a process's total CPU time in milliseconds from /proc/<pid>/stat, using the hidden
 * android.os.Process.readProcFile method. That method is looked up by reflection once, in the
 * static initializer. The format array tells readProcFile how to parse the fields listed in its
 * comments. The first two long outputs are read as utime and stime and then converted from clock
 * ticks. If the reflective lookup or the read fails, the result is 0.
 */
package com.valdanor.pinduoduo.power.base.util;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.lang.reflect.Method;

public class ProcStat {
    /**
     * Milliseconds per clock tick, computed once when the class loads.
     */
    private static long clockTicksMs;
    private final static int[] STAT_FORMAT = new int[] {
            32,        // 0: pid
            544,       // 1: name
            32,        // 2: state
            32,        // 3: ppid
            32,        // 4: pgrp
            32,        // 5: session
            32,        // 6: tty_nr
            32,        // 7: tpgid
            32,        // 8: flags
            32,        // 9: min_flt
            32,        // 10: cmin_flt
            32,        // 11: maj_flt
            32,        // 12: cmaj_flt
            8224,      // 13: utime
            8224,      // 14: stime
    };

    private static final Method readProcFileMethod;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses integer division: 100 ticks per second gives 1000 / 100 = 10 ms per tick.
            clockTicksMs = 1000 / Os.sysconf(OsConstants._SC_CLK_TCK);
        } else {
            // Before Lollipop, a 10 ms tick is assumed.
            clockTicksMs = 10L;
        }
        Method m = null;
        try {
            // If the lookup throws, m stays null, and every getProcessCpuTime call then returns 0.
            m = android.os.Process.class.getDeclaredMethod("readProcFile",String.class,int[].class,String[].class,long[].class,float[].class);
            m.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        readProcFileMethod = m;
    }


    public static long getProcessCpuTime(int pid) {
        Method m = readProcFileMethod;
        if (m == null) {
            return 0;
        }
        long times = 0;
        try {
            // Two slots, one for utime and one for stime, which readProcFile fills from the parsed
            // fields.
            long[] longOut = new long[2];
            m.invoke(null,"/proc/"+pid+"/stat",STAT_FORMAT,null,longOut,null);
            // Ticks are summed and then scaled. For example, 150 + 50 = 200 ticks times 10 ms
            // gives 2000 ms.
            times = longOut[0] + longOut[1];
            times *= clockTicksMs;
        } catch (Exception e) {
            // reading failed, report no CPU time
        }
        return times;
    }
}
