/*
 * Binds properties under com.dorvilin.asyn into a map of named thread-pool settings plus a
 * delay-start flag. The LinkedHashMap keeps entries in the order they are bound. Each AsynConfig
 * entry holds an executor bean id, the executor class name as a string, pool and queue sizes, and
 * shutdown behaviour.
 */
package com.dorvilin.config;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @Title: com.dorvilin.config - AsyncConfiguration
 * @Description: 异步线程池配置
 */
@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "com.dorvilin.asyn")
@Data
public class AsyncConfiguration {

    /**注册多线程线程池*/
    private Map<String, AsynConfig> asynConfigs = new LinkedHashMap<>();

    /**是否等待配置类重新启动*/
    private boolean asynDelayStart = false;

    /**
     * Field initializers act as defaults for anything an entry leaves unset, e.g. coreSize 10 and
     * queueCapacity 200.
     */
    @Data
    public static class AsynConfig { // 内部静态类

        private String taskExecutorId; // bean id

        private String taskExecutor = "com.dorvilin.asyn.DefaultThreadPoolTaskExecutor";

        private int coreSize = 10;
        private int mazSize = 20;
        private int queueCapacity = 200;
        private int keepaliveSecconds = 30;

        /**等待所有任务结束后再关闭线程池*/
        private boolean waitForTasksToCompleteOnShutdown = false;
        /**关闭线程池时等待任务结束的最长时间（秒）*/
        private int awaitTerminationSeconds = 0;
    }

}
