/*
 * Declares a source of an Android Context for code that needs one, without fixing how it is
 * obtained.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

import android.content.Context;

public interface IBaseApplication {
    Context getContext();
}
