/*
 * Bit-flag codes for DNS sources. 0 means unknown, and each named source owns one bit from 1 up to
 * 256, so values combine with | and are tested with &.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public final class TDnsSourceType {
	public static final int		kDSourceUnknow	= 0;
	public static final int		kDSourceDebug	= 1 << 0;
	public static final int		kDSourceDns		= 1 << 1;
	public static final int		kDSourceGslb	= 1 << 2;
	public static final int		kDsourceHttpDns	= 1 << 3;

	public static final int		kDSourceBackup	= 1 << 4;
	public static final int		kDSourceWhite	= 1 << 5;
	public static final int		kDSourceGwOffline	= 1 << 6;
	public static final int		kDSourceSession		= 1 << 7;
	public static final int		kDSourceProxy		= 1 << 8;
	/**
	 * As a Java int this equals -1, with all 32 bits set, so it matches every flag.
	 */
	public static final int		kDSourceAll			= 0xFFFFFFFF;
}
