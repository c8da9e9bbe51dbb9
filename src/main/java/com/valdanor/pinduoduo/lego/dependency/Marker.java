package com.valdanor.pinduoduo.lego.dependency;

/**
 * Empty type passed to LegoHost.buildSignature; it declares no members.
 */
public interface Marker {
}
