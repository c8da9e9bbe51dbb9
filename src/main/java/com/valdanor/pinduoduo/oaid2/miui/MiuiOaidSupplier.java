/*
 * Reads the OAID by reflectively creating a platform ID provider class, calling its
 * getOAID(Context) method, then logging the result and passing it to saveOaid; getOaid returns
 * whatever that read left in oaidValue.
 */
package com.valdanor.pinduoduo.oaid2.miui;

import android.content.Context;

import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;
import com.valdanor.pinduoduo.oaid2.OaidSupplier;

import java.lang.reflect.Method;

public class MiuiOaidSupplier extends IdentifierBase implements OaidSupplier {

    @Override
    public void init(Context context) {
        // Any Exception here is swallowed and leaves oaidValue unchanged, including a missing
        // class, a throwing call or a non-String result. initialized is set afterwards either way.
        try {
            Class<?> idSupplierImpl = Class.forName("com.android.id.impl.IdProviderImpl");//$NON-NLS-1$
            Object instance = idSupplierImpl.newInstance();
            Method getOAID = idSupplierImpl.getMethod("getOAID", Context.class);//$NON-NLS-1$
            oaidValue = (String) getOAID.invoke(instance, context);
            Logger.i("Identifier", "oaid is: %s", oaidValue);
            saveOaid(oaidValue);
        } catch (Exception exception) {
            //do nothing
        }
        initialized = true;
    }


    @Override
    public String getOaid() {
        return oaidValue;
    }
}
