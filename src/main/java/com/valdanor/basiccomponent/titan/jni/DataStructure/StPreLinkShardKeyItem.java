package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * One shard key of a pre-link shard info item (StPreLinkShardInfoItem), read field by field in
 * native code.
 */
public class StPreLinkShardKeyItem {
	public String shardKey = "";
	public String shardValue = "";

	public StPreLinkShardKeyItem(String shardKey, String shardValue) {
		this.shardKey = shardKey;
		this.shardValue = shardValue;
	}

	@Override
	public String toString() {
		return "StPreLinkShardKeyItem{shardKey='" + shardKey + "', shardValue='" + shardValue + "'}";
	}
}
