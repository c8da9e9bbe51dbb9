/*
 * Bit flags for supported IP versions. kSupportIpDual ORs both bits, giving 3.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public final class TSupportIpType {
	public static final int kSupportIpV4 = 1;
	public static final int kSupportIpV6 = 1 << 1;
	public static final int kSupportIpDual = (kSupportIpV4 | kSupportIpV6);
}
