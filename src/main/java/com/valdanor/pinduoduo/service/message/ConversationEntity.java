package com.valdanor.pinduoduo.service.message;

/**
 * A chat conversation as the message service lists it (IMsgExternalService, SearchResultEntity).
 * This app reads none of its fields.
 */
public class ConversationEntity {
}
