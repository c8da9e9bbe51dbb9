/*
 * Plain holder pairing an array of StPreLinkShardKeyItem with a shardBizUnit string. It is not
 * Parcelable, and toString is its only behavior.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Arrays;

public class StPreLinkShardInfoItem {
	/**
	 * A null sztShardBizUnit replaces the empty-string default with null, and the array is kept by
	 * reference.
	 */
	public StPreLinkShardInfoItem(StPreLinkShardKeyItem[] stPreLinkShardKeyItemArray, String sztShardBizUnit) {
		this.stPreLinkShardKeyItemArray = stPreLinkShardKeyItemArray;
		this.shardBizUnit = sztShardBizUnit;
	}

	public StPreLinkShardKeyItem[] stPreLinkShardKeyItemArray;
	public String shardBizUnit = "";

	@Override
	public String toString() {
		// Wraps the array in Arrays.asList so each element prints through its own toString. A null
		// array prints as null.
		return new StringBuffer("StPreLinkShardInfoItem{")
				.append("stPreLinkShardKeyItemArray=")
				.append(stPreLinkShardKeyItemArray == null ? "null" : Arrays.asList(stPreLinkShardKeyItemArray).toString())
				.append(", shardBizUnit='")
				.append(shardBizUnit)
				.append('\'')
				.append('}')
				.toString();
	}
}
