/*
 * Splits a set of config keys into chunks whose summed key lengths stay below a limit and hands
 * each chunk to a callback. The limit starts at 90 * 1024 characters and is overridden from remote
 * config when the class loads. An experiment listener refreshes it whenever that config key
 * changes.
 */
package com.valdanor.pinduoduo.arch.config.event;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;

import java.util.HashSet;
import java.util.Set;

public class LimitSizeConsumer {
    /**
     * Counted in String.length() units, not encoded bytes; 90 * 1024 = 92160, the same default
     * refreshSizeLimit uses.
     */
    private static int sizeLimit = 90 * 1024;
    private static final String KEY_BROADCAST_SIZE_LIMIT = "remote_config_broadcast_size_limit_7050";

    public interface PartConsumer {
        void consume(Set<String> keys);
    }

    static {
        int initial = ConfigUtils.parseInt(RemoteConfig.getInstance()
                .getStringWithDefault(KEY_BROADCAST_SIZE_LIMIT, String.valueOf(sizeLimit)), sizeLimit);
        Logger.i("PinRC.LimitSizeConsumer", "set dispatch limit size to %s", initial
        );
        sizeLimit = initial;
        RemoteConfig.addExpListener(KEY_BROADCAST_SIZE_LIMIT, false, () -> refreshSizeLimit(KEY_BROADCAST_SIZE_LIMIT));
    }

    /**
     * Synchronized, so calls run one at a time and the shared limit stays the same through one
     * call.
     */
    public synchronized static void dispatchInChunks(Set<String> input, PartConsumer consumer) {
        if (input == null || input.isEmpty() || consumer == null) {
            return;
        }
        // One set object is reused for every chunk and cleared after each consume returns, so a
        // consumer that keeps the set must copy it.
        Set<String> partChangeSet = new HashSet<>();
        // Example with a limit of 10 and keys of lengths 4, 4 and 2. The running totals 4 and 8
        // stay below 10. The third key would make 10, which reaches the limit, so the first two
        // keys are flushed and the third starts the last chunk.
        int currentTotalLength = 0;

        for (String key : input) {
            if (TextUtils.isEmpty(key)) {
                // Skip empty keys
                continue;
            }
            // Check if adding this key would exceed the limit for the current chunk
            if (currentTotalLength + NullSafeOps.safeStringLength(key) >= sizeLimit) {
                // Dispatch the current chunk
                consumer.consume(partChangeSet);
                Logger.i("PinRC.LimitSizeConsumer", "partChangeSet size is %s", partChangeSet.size());
                // Clear the current chunk for the next set of keys
                partChangeSet.clear();
                currentTotalLength = 0; // Reset the current total length
            }

            // Add the key to the current chunk
            currentTotalLength += NullSafeOps.safeStringLength(key);
            partChangeSet.add(key);
        }

        // Dispatch any remaining keys in the last chunk
        if (!partChangeSet.isEmpty()) {
            consumer.consume(partChangeSet);
            Logger.i("PinRC.LimitSizeConsumer", "partChangeSet size is %s", partChangeSet.size());
        }
    }

    private static void refreshSizeLimit(String key) {
        String newLimit = RemoteConfig.getInstance()
                .getStringWithDefault(key, "92160");
        // Comparing the text skips reparsing when the value is unchanged; an unparsable value
        // falls back to 92160.
        if (!NullSafeOps.safeStringEquals(String.valueOf(sizeLimit), newLimit)) {
            sizeLimit = ConfigUtils.parseInt(newLimit, 92160);
            Logger.i("PinRC.LimitSizeConsumer", "dispatch limit size changed to %s", sizeLimit);
        }
    }
}
