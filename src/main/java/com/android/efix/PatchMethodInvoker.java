package com.android.efix;

import com.android.efix.utils.EfixUserDeclareException;

/**
 * Receives the method id and its packed arguments, and returns the patched method's result. An
 * exception the patched method declares comes out wrapped in EfixUserDeclareException.
 */
public interface PatchMethodInvoker {
    Object invoke(int method, Object[] subject) throws EfixUserDeclareException;
}
