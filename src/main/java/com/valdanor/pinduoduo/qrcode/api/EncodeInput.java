/*
 * Empty input type taken by the encode methods of QRCodeService. It currently carries no fields.
 */
package com.valdanor.pinduoduo.qrcode.api;

public class EncodeInput {
}
