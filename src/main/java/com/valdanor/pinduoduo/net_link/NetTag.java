/*
 * Empty marker interface returned by LinkBuilder.bindActivity; it declares no methods.
 */
package com.valdanor.pinduoduo.net_link;

public interface NetTag {
}
