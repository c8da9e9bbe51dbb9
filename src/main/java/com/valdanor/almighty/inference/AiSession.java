/*
 * Wraps an AiEngine and its SessionConfig to run one inference and gather named outputs into a
 * TensorSessionImpl. run passes the input to the engine and takes output names from the config, or
 * else from the engine. It fetches each output either as byte data with shape and data type or as
 * a plain object, then reports the run's duration back to the engine. destroy hands release over
 * to the engine.
 */
package com.valdanor.almighty.inference;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.ai.config.SessionConfig;
import com.valdanor.almighty.tensor.TensorSessionImpl;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.ByteArrayAiData;
import com.valdanor.almighty.service.inference.data.ObjectAiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.util.TimeUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AiSession {
    private final AiEngine engine;
    private final SessionConfig input;
    protected String name;

    protected double lastRunMillis = 0;

    public AiSession(AiEngine engine, SessionConfig input, String name) {
        this.engine = engine;
        this.input = input;
        this.name = name;
    }

    public AlmightyAiStatus getStatus() {
        // Always reports success, whatever any run returned.
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    public AiEngine getEngine() {
        return engine;
    }

    /**
     * Returns the config's model id, not the name passed to the constructor.
     */
    public String getName() {
        return input.getModelId();
    }

    public AlmightyInputProvider run(AlmightyAiInput input) {
        double startTime = TimeUtil.getElapsedMillis();
        AlmightyAiStatus status = engine.run(input);
        if (status.code != AlmightyAiCode.SUCCESS) {
            // A failed engine run yields a result with no outputs that carries the engine's
            // failure status.
            return new TensorSessionImpl(null, status);
        }

        // Fall back to the engine's output names when none are configured
        List<String> args = this.input.getOutputNames();
        if (args == null || args.isEmpty()) {
            String[] engineArgs = engine.getOutputNames();
            if (engineArgs == null || engineArgs.length == 0) {
                // When neither source names any output, the success status comes back with no map,
                // and neither lastRunMillis nor onRunCompleted is updated.
                return new TensorSessionImpl(null, status);
            }
            args = Arrays.asList(engineArgs);
        }
        // Capacity is twice the name count (for example 3 names give 6), which keeps the map below
        // the default 0.75 load factor without resizing.
        Map<String, AiData> map = new HashMap<>(NullSafeOps.safeListSize(args) * 2);
        Iterator<String> i$ = NullSafeOps.safeListIterator(args);
        while (i$.hasNext()) {
            String arg = i$.next();
            // Fresh arrays for each output are handed to getOutput and then kept inside the
            // ByteArrayAiData; only the first data type slot is read.
            int[] shape = new int[4];
            int[] dataType = new int[1];
            Object array = engine.getOutput(arg, shape, dataType);
            if (array instanceof byte[]) {
                NullSafeOps.safeMapPut(map, arg, new ByteArrayAiData((byte[]) array, shape, NullSafeOps.safeIntArrayGet(dataType, 0)));
            } else if (array != null) {
                NullSafeOps.safeMapPut(map, arg, new ObjectAiData(array));
            }
        }
        // The duration is end minus start in fractional milliseconds from TimeUtil, for example
        // 1200.5 − 1180.25 = 20.25.
        lastRunMillis = TimeUtil.getElapsedMillis();
        engine.onRunCompleted(lastRunMillis - startTime);
        return new TensorSessionImpl(map, status);
    }

    public void destroy() {
        engine.destroy();
    }
}
