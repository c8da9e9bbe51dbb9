package com.valdanor.basiccomponent.titan.jni.DataStructure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StShardInfoTest {

    /** Shard infos that are equal (same key, value and biz unit) are one entry in a set. */
    @Test
    public void equalShardInfosWithDifferentPreloadListsAreOneSetEntry() {
        Set<StShardInfo> shards = new HashSet<>();
        shards.add(new StShardInfo("region", "east", "station", Arrays.asList("home")));
        shards.add(new StShardInfo("region", "east", "station", null));

        assertEquals(1, shards.size());
    }
}
