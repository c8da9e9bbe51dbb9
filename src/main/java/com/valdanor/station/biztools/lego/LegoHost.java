package com.valdanor.station.biztools.lego;

import android.content.Context;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page or dialog that hosts a lego page, as {@link LegoOpProvider}'s native operations see it:
 * its page context (op 4098), the page's lego context (to call the page's callbacks) and the
 * callbacks of the ops it answers. A host answers only what it needs; the others keep the
 * defaults, which are what the ops return when there is no host.
 */
public interface LegoHost {

    /** The host page's parameters, handed to the lego page as its page context (op 4098). */
    Map<String, String> getPageContext();

    /** The lego page's context; null while the page is not loaded. */
    LegoContext getLegoContext();

    /** Op 4099, the page's custom call (a dialog's visibility); true by default. */
    default boolean handleCustomCall(List arguments, Context context) {
        return true;
    }

    /** Op 4101 "clickAction": the data the page hands back. */
    default void onDataReady(JSONObject data) {
    }

    /** Op 4097: the properties the page registers. */
    default void onCustomProperty(JSONObject prop) {
    }

    /** A native event of the page ("complete" after op 4097). */
    default void onNativeEvent(String event, JSONObject extra) {
    }

    /** The container that shows the page (title, navigation bar); null when there is none. */
    default LegoActionHandler getActionHandler() {
        return null;
    }

    /** Op 4109: a value the host works out (the container's printer ops); null by default. */
    default Object resolveCustomValue(List arguments, Context context) {
        return null;
    }
}
