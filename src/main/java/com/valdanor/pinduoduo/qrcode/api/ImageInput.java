/*
 * Empty input type taken by the scan and decode methods of QRCodeService.
 */
package com.valdanor.pinduoduo.qrcode.api;

public class ImageInput {

}
