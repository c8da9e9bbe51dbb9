/*
 * Renders an exception's printStackTrace output into a String through a StringWriter-backed
 * PrintWriter. It returns "" if any step throws, including for a null exception.
 */
package com.valdanor.pinduoduo.aop_defensor;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceHelper {
    public static String stackTraceToString(Exception e){
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sw.close();
            pw.close();
            return sw.toString();
        }catch (Exception ioException){
            return "";
        }
    }
}
