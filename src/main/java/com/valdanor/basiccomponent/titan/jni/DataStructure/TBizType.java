/*
 * Int codes 1 through 4 for biz types, held as compile-time constants.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public final class TBizType {
	public static final int	kBtDefault			= 1;
	public static final int	kBtTitanLonglink	= 2;
	public static final int	kBtTitanShortlink	= 3;
	public static final int	kBtNetCore			= 4;
};
