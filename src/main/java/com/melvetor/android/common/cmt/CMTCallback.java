package com.melvetor.android.common.cmt;

/**
 * The answer of a chat network request (IMallChatExternalService.getGoodsServices). Nothing in
 * this app calls it, so it has no methods here.
 */
public interface CMTCallback {
}
