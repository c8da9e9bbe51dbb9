package com.valdanor.station.web.module;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge module that hands the page the phone's contacts: each one's name and phone number.
 * Without the contacts permission the query fails and the page gets an error.
 */
public class JSBridgeContacts implements JsApiModule {
    public static final String TAG = "Module_getContacts";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getContacts(String params, JsApiCallback callback) {
        PLog.i(TAG, params + "");
        Context context = mJsApiContext == null ? null : mJsApiContext.activity;
        if (context == null) {
            callback.onResult(new JsApiReponse<String>(false, 60003, "context is empty", null));
            return;
        }
        List<Map<String, String>> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<>();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.add(contact);
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
            callback.onResult(new JsApiReponse<String>(false, 60000, "read contacts failed", null));
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("contacts", contacts);
        callback.onResult(new JsApiReponse<>(true, 0, "success", payload));
    }
}
