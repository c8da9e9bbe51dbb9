package com.valdanor.pinduoduo.entity.chat;

/**
 * A button of a common card message (CommonCardMessage.btnList). This app reads none of its
 * fields.
 */
public class CommonCardButton {
}
