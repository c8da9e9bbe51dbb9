/*
 * Supplies a map of named AiData inputs to inference. The map is copied from the constructor
 * argument into this instance's own map, which getInputs returns directly, so callers see and can
 * change it. A static registry maps Java buffer and array types to TensorConverter instances. The
 * static block registers one converter each for ByteBuffer, byte arrays, and int and float arrays
 * of one to three dimensions, and registerConverter lets others be added.
 */
package com.valdanor.almighty.tensor;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.tensor.convert.ByteArrayConverter;
import com.valdanor.almighty.tensor.convert.ByteBufferConverter;
import com.valdanor.almighty.tensor.convert.Float3dConverter;
import com.valdanor.almighty.tensor.convert.FloatArrayConverter;
import com.valdanor.almighty.tensor.convert.FloatMatrixConverter;
import com.valdanor.almighty.tensor.convert.Int3dConverter;
import com.valdanor.almighty.tensor.convert.IntArrayConverter;
import com.valdanor.almighty.tensor.convert.IntMatrixConverter;
import com.valdanor.almighty.tensor.convert.TensorConverter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class TensorSessionImpl implements AlmightyInputProvider {

    /**
     * Shared fallback with no inputs and an UNKNOWN_ERROR status. Being static it is created once,
     * and every user of getInputs receives the same map instance.
     */
    public static final AlmightyInputProvider DEFAULT = new TensorSessionImpl(null, new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR));
    /**
     * Keyed by the exact Class object, so a float[][] value matches only the float[][] entry and
     * not the float[] one.
     */
    private static final Map<Class, TensorConverter> CONVERTERS = new HashMap<>();
    protected Map<String, AiData> models = new HashMap<>();
    private final AlmightyAiStatus status;

    static {
        TensorSessionImpl.registerConverter(ByteBuffer.class, new ByteBufferConverter());
        TensorSessionImpl.registerConverter(byte[].class, new ByteArrayConverter());
        TensorSessionImpl.registerConverter(int[].class, new IntArrayConverter());
        TensorSessionImpl.registerConverter(int[][].class, new IntMatrixConverter());
        TensorSessionImpl.registerConverter(int[][][].class, new Int3dConverter());
        TensorSessionImpl.registerConverter(float[].class, new FloatArrayConverter());
        TensorSessionImpl.registerConverter(float[][].class, new FloatMatrixConverter());
        TensorSessionImpl.registerConverter(float[][][].class, new Float3dConverter());
    }

    /**
     * A null inputs map leaves the instance with an empty map rather than null.
     */
    public TensorSessionImpl(Map<String, AiData> inputs, AlmightyAiStatus status) {
        if (inputs != null) {
            this.models.putAll(inputs);
        }
        this.status = status;
    }

    public static <Req, Resp> void registerConverter(Class<Resp> type, TensorConverter<Req, Resp> converter) {
        NullSafeOps.safeMapPut(CONVERTERS, type, converter);
    }

    @Override
    public Map<String, AiData> getInputs() {
        return models;
    }

}
