/*
 * Holds a shard key, a shard value and a shardBizUnit string, plus a preLoadBizList. Equality and
 * hashing look only at the three strings, so two instances that differ only in their lists are
 * equal and hash alike.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class StShardInfo {
	/**
	 * A null list becomes a fresh empty ArrayList, so preLoadBizList is non-null right after
	 * construction, while a given list is kept by reference. Null strings are stored as null,
	 * replacing the empty-string defaults.
	 */
	public StShardInfo(String sztShardKey, String sztShardValue, String sztShardBizUnit,List<String> listShardInfoItems) {
		this.shardKey = sztShardKey;
		this.shardValue = sztShardValue;
		this.shardBizUnit = sztShardBizUnit;
		this.preLoadBizList = listShardInfoItems == null ? new ArrayList<String>() : listShardInfoItems;
	}

	public String shardKey = "";
	public String shardValue = "";
	public String shardBizUnit = "";
	public List<String> preLoadBizList = new ArrayList<>();

	/**
	 * Compares shardKey, shardValue and shardBizUnit, counting two nulls as equal. preLoadBizList
	 * is deliberately not compared here.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		StShardInfo that = (StShardInfo) o;

		if (shardKey != null ? !NullSafeOps.safeStringEquals(shardKey, that.shardKey) : that.shardKey != null)
			return false;
		if (shardValue != null ? !NullSafeOps.safeStringEquals(shardValue, that.shardValue) : that.shardValue != null)
			return false;
		return shardBizUnit != null ? NullSafeOps.safeStringEquals(shardBizUnit,that.shardBizUnit) : that.shardBizUnit == null;
	}

	/**
	 * Combines the same three strings as equals with the multiply-by-31 step, each null adding 0.
	 * All three null gives 0.
	 */
	@Override
	public int hashCode() {
		int result = shardKey != null ? NullSafeOps.safeStringHashCode(shardKey) : 0;
		result = 31 * result + (shardValue != null ? NullSafeOps.safeStringHashCode(shardValue) : 0);
		result = 31 * result + (shardBizUnit != null ? NullSafeOps.safeStringHashCode(shardBizUnit) : 0);
		return result;
	}

	@Override
	public String toString() {
		// The output labels the third field shardBizunit with a lowercase u and wraps the list's
		// own text in single quotes.
		return new StringBuffer("StShardInfo{")
				.append("shardKey='")
				.append(shardKey)
				.append('\'')
				.append(", shardValue='")
				.append(shardValue)
				.append('\'')
				.append(", shardBizunit='")
				.append(shardBizUnit)
				.append('\'')
				.append(", preLoadBizList='")
				.append(preLoadBizList)
				.append('\'')
				.append('}')
				.toString();
	}
}
