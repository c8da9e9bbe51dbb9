/*
 * Empty marker type, returned by the container builder's getBundleInfo.
 */
package com.valdanor.pinduoduo.lego.service;

public interface LegoMarker {
}
