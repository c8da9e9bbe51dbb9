/*
 * Empty class accepted by LinkBuilder.attachTag; it does not implement NetTag.
 */
package com.valdanor.pinduoduo.net_link;

public class NetTagImpl {
}
