package xmg.mobilebase.lego.ops;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

/**
 * A script callback the page's ops call back with a frame time or a JSON payload; released when
 * its registration ends.
 */
public interface EventHandler {
    void callWithLong(LegoContext context, long value) throws CallJSException;

    void callWithJson(LegoContext context, JSONObject value) throws CallJSException;

    default void release(LegoContext context) {
    }
}
