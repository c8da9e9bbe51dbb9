package com.valdanor.pinduoduo.lego.view;

/**
 * Marks an object a lego container hands to its view as its view listener; it declares no members.
 */
public interface LegoViewMarker {
}
