package com.valdanor.pinduoduo.arch.vita.model;

/**
 * 更新组件的请求
 */
public class VitaFetchReq {
}
