package com.valdanor.pinduoduo.service;

/**
 * The app-wide receiver of mall chat messages set on IMallChatReceiverInterface. Nothing in this
 * app calls it, so it has no methods here.
 */
public interface MsgGlobalReceiver {
}
