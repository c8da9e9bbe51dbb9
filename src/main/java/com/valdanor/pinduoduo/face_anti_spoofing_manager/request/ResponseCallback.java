/*
 * Base for response handlers that recovers the body type T from the subclass's generic superclass
 * and converts text into it. Strings pass through as is, JSONObject and JSONArray are built
 * directly, and any other type goes through Gson.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.request;

import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseCallback<T> {
    public abstract void onSuccess(int code, T data);
    public abstract void onError(int code, HttpError error);
    public abstract void onResponse(String body, int statusCode);

    public T parseBody(String body) throws JSONException{
        Object raw = body;
        // Uses the runtime class, so T resolves only when that class's direct superclass is
        // parameterized. new BizCallback<DigestInfo>(){} resolves to DigestInfo; a further
        // subclass of a named subclass does not, and gives null.
        Type type = resolveBodyType(this.getClass());
        if (type == null){
            return null;
        }
        // Matches on Class.toString text, so parameterized types such as List<X> fall through to
        // Gson.
        if ("class java.lang.String".equals(type.toString())){
            return (T)raw;
        }
        if ("class org.json.JSONObject".equals(type.toString())){
            return (T)new JSONObject(body);
        }
        if ("class org.json.JSONArray".equals(type.toString())){
            return (T)new JSONArray(body);
        }
        try{
            return JSONFormatUtils.getGson().fromJson(body, type);
        }catch (JsonSyntaxException e){
            Logger.e("FaceAntiSpoofing.Callback", e);
            // Logged and rethrown; JSONException from the two org.json branches propagates without
            // logging.
            throw e;
        }
    }


    protected Type resolveBodyType(Class thiz){
        try {
            Type superType = thiz.getGenericSuperclass();
            if (!(superType instanceof ParameterizedType)) {
                throw new RuntimeException("Missing type parameter.");
            }
            // Takes only the first type argument and normalizes it into Gson's canonical Type
            // form.
            Type ret = $Gson$Types.canonicalize(((ParameterizedType) superType).getActualTypeArguments()[0]);
            Logger.d("FaceAntiSpoofing.Callback", "type = %s", ret);
            return ret;
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.Callback", e);
        }
        return null;
    }
}
