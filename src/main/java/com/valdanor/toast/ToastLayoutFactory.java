/*
 * Declares no members; ToastUtil keeps two static fields of this type.
 */
package com.valdanor.toast;

public interface ToastLayoutFactory {
}
