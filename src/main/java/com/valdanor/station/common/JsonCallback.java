package com.valdanor.station.common;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.station.functional.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Callback of a station request (see HttpRequestBuilder): the body is parsed into T with parse,
 * then onResult hands it, with the extra values such as server_cost, to onSuccess; transport,
 * server and parsing errors go to onFailure.
 * <p>
 * T is read from the type argument the subclass gives (new JsonCallback&lt;Entity&gt;() {...}):
 * String passes the body through, org.json's JSONObject and JSONArray are parsed by org.json,
 * anything else by Gson. A callback written without a type argument gets null data.
 */
public abstract class JsonCallback<T> {
    private static final String TAG = "PDD.JsonCallback";

    public T parse(String json) throws JSONException {
        Type type = resolveType();
        if (type == null) {
            PLog.w(TAG, "no type argument on " + getClass().getName() + ", data left null");
            return null;
        }
        if (type == String.class) {
            return (T) json;
        }
        if (type == JSONObject.class) {
            return (T) new JSONObject(json);
        }
        if (type == JSONArray.class) {
            return (T) new JSONArray(json);
        }
        return JsonUtil.getGson().fromJson(json, type);
    }

    /**
     * Called with the parsed body and the values taken from the response headers.
     */
    public void onResult(int code, T data, Map<String, String> headers) {
        onSuccess(code, data);
    }

    public void onSuccess(int code, T data) {
        PLog.i(TAG, "onSuccess code: " + code);
    }

    public void onFailure(int code, String errorMsg) {
        PLog.e(TAG, "onFailure code: " + code + ", msg: " + errorMsg);
    }

    /**
     * Walks up from the runtime class to JsonCallback, following what each class passes to its
     * superclass's type parameters, and returns what T stands for; null when no class fixes it.
     */
    private Type resolveType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> clazz = getClass();
        while (clazz != null && clazz != JsonCallback.class) {
            Type superType = clazz.getGenericSuperclass();
            Class<?> superClass = clazz.getSuperclass();
            if (superType instanceof ParameterizedType && superClass != null) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] params = superClass.getTypeParameters();
                for (int i = 0; i < params.length && i < args.length; i++) {
                    Type arg = args[i];
                    while (arg instanceof TypeVariable && bound.containsKey(arg)) {
                        arg = bound.get(arg);
                    }
                    bound.put(params[i], arg);
                }
            }
            clazz = superClass;
        }
        Type t = bound.get(JsonCallback.class.getTypeParameters()[0]);
        return t instanceof Class || t instanceof ParameterizedType ? TypeToken.get(t).getType() : null;
    }
}
