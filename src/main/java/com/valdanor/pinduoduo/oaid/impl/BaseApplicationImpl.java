/*
 * Supplies no application context: getContext always returns null, so every caller must cope with
 * a null Context.
 */
package com.valdanor.pinduoduo.oaid.impl;

import android.content.Context;

import com.valdanor.pinduoduo.oaid.interfaces.IBaseApplication;

public class BaseApplicationImpl implements IBaseApplication {
    @Override
    public Context getContext() {
        return null;
    }
}
