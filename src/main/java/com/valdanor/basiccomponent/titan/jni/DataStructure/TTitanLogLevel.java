/*
 * Log level numbers running from verbose at 0 up to none at 6, with kTLLevelAll equal to verbose
 * and -1 for unknown.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class TTitanLogLevel {
	/**
	 * These fields are static but not final, so an assignment anywhere changes the value for every
	 * reader.
	 */
	public static int kTLLevelVerbose = 0;
	public static int kTLLevelDebug = 1;
	public static int kTLLevelInfo = 2;
	public static int kTLLevelWarn = 3;
	public static int kTLLevelError = 4;
	public static int kTLLevelFatal = 5;
	public static int kTLLevelNone = 6;
	public static int kTLLevelAll = kTLLevelVerbose;
	public static int kTLLevelUnknown = -1;
}
