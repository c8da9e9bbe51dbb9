package com.valdanor.pinduoduo.basekit.message;

/**
 * The addresses a chat video was uploaded to (IChatVideoService.dealWithVideoDownloadFinished).
 * This app reads none of its fields.
 */
public class UploadUrls {
}
