/*
 * Empty marker type for the custom api handed to builders and factories.
 */
package com.valdanor.pinduoduo.lego.service;

public interface LegoCustomApi {
}
