package com.dorvilin.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * @Title: com.dorvilin.config - RestTemplateConfig
 */
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "com.dorvilin.restemplate")
@Data
public class RestTemplateConfig {
    /**
     * 长连接保持时间(s)
     */
    private int longConnectionTime = 30;
    /**
     * 连接池最大连接数
     */
    private int maxTotal = 1000;
    /**
     * 单个路由默认最大连接数,针对不同的host
     */
    private int defaultMaxPerRoute = 1000;
    /**
     * 创建连接最大时间（毫秒）
     */
    private int connectionTimeout = 5000;
    /**
     * 读取数据最大时间 （毫秒）
     */
    private int readTimeout = 5000;
    /**
     * 从连接池获取连接的最大时长（毫秒）
     */
    private int connectionRequestTimeout = 500;

    /**重试次数*/
    private int retryCount = 2;
    /**每次重试时间*/
    private int retryInterval = 1000;
}
