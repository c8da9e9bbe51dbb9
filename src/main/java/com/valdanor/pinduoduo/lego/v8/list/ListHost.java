/*
 * Empty marker type that a list view passes to the host when requesting a lifecycle listener.
 */
package com.valdanor.pinduoduo.lego.v8.list;

public interface ListHost {
}
