package com.dorvilin.asyn;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 默认线程池实现, AsyncConfiguration.AsynConfig 未指定 taskExecutor 时按类名创建
 */
public class DefaultThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {
}
