package com.valdanor.pinduoduo.service;

/**
 * The answer of a chat service call (IMomentsChatExternalService.sendLandLordMessage). Nothing in
 * this app calls it, so it has no methods here.
 */
public interface ReplyCallback<T> {
}
