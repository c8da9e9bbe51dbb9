/*
 * Holds one mutable global flag, abGetClazz, which starts as true.
 */
package com.valdanor.router;

public class RouterCondition {

    public static boolean abGetClazz = true;
}
