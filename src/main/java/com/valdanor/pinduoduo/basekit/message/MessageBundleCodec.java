/*
 * Converts a JsonMessage to and from an Event2 whose Bundle holds the name, the JSON payload as
 * text and the sending process name. The fixed event name lets the receiving side pick out these
 * events, and the process name lets it drop its own echoes.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.app.PddActivityThread;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import org.json.JSONObject;

class MessageBundleCodec {
    private static final String TAG = "g";

    public static Event2 toBundle(JsonMessage message) {
        Event2 event = new Event2();
        event.setName("MULTI_MESSAGE_CENTER_KEY");

        Bundle bundle = new Bundle();
        bundle.putString("MSG_NAME", message.name);

        // With no data, the payload key is left out, so fromBundle leaves data null.
        if (message.data != null) {
            bundle.putString("MSG_PAYLOAD", message.data.toString());
        }

        if (PddActivityThread.currentProcessName() != null) {
            bundle.putString("MSG_PROCESS", PddActivityThread.currentProcessName());
        }

        event.setData(bundle);
        return event;
    }

    public static JsonMessage fromBundle(Event2 event) {
        JsonMessage message = new JsonMessage();
        Bundle bundle = event.getData();
        // With no bundle the message keeps a null name, so MessageCenter2 ignores it when it is
        // sent.
        if (bundle == null) {

            return message;
        }
        // A payload that fails to parse is only logged; the name read before it is kept and data
        // stays null.
        try {
            message.name = bundle.getString("MSG_NAME");
            String json = bundle.getString("MSG_PAYLOAD");
            if (!TextUtils.isEmpty(json)) {
                message.data = new JSONObject(json);
            }
        } catch (Throwable e) {
            Logger.i(TAG, e);
        }
        return message;
    }
}
