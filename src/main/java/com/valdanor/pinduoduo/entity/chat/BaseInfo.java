/*
 * Empty marker interface with no members, declared in the chat entity package.
 */
package com.valdanor.pinduoduo.entity.chat;

public interface BaseInfo {}
