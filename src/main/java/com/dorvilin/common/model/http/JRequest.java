package com.dorvilin.common.model.http;

/**
 * 请求与响应模型的基类
 */
public class JRequest {
}
