/*
 * Builds one thread pool for each configured entry while the object is constructed. For each key
 * in the async config map it defines a bean of the configured executor class, registers it under
 * that key, fetches it back and initializes it. Any failure is logged and rethrown, so a bad entry
 * stops startup.
 */
package com.dorvilin.asyn;

import com.dorvilin.config.AsyncConfiguration;
import com.ysscale.framework.exception.SystemException;
import com.ysscale.framework.utils.JSONUtils;
import com.ysscale.framework.utils.SpringUtil;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class AsyncInit {

	private final static Logger log = LoggerFactory.getLogger(AsyncInit.class);

	public AsyncInit(AsyncConfiguration asyncConfiguration) throws Exception {
		Map<String, AsyncConfiguration.AsynConfig> asynConfigs = asyncConfiguration.getAsynConfigs();
		// A null or empty map creates no pools and returns without error.
		if (asynConfigs != null && !asynConfigs.isEmpty()) {
			for (String asyn : asynConfigs.keySet()) {
				log.info("start {} pool", asyn);
				AsyncConfiguration.AsynConfig asynConfig = asynConfigs.get(asyn);
				try {
					// The map key must equal the entry's taskExecutorId, because the key becomes
					// the bean name and the thread name prefix. A mismatch throws SystemException
					// with code 800.
					if (asyn.equals(asynConfig.getTaskExecutorId())) {
						Class<?> clazz = Class.forName(asynConfig.getTaskExecutor());
						BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
						BeanDefinition beanDefinition = builder.getBeanDefinition();
						// These names are bean properties of the executor class. The fetched bean
						// is cast to ThreadPoolTaskExecutor, so the configured class must be that
						// type or a subclass. When a pool is saturated, extra tasks run in the
						// caller's thread.
						beanDefinition.getPropertyValues().add("corePoolSize", asynConfig.getCoreSize()).add("maxPoolSize", asynConfig.getMazSize())
								.add("queueCapacity", asynConfig.getQueueCapacity()).add("keepAliveSeconds", asynConfig.getKeepaliveSecconds()).add("waitForTasksToCompleteOnShutdown", asynConfig.isWaitForTasksToCompleteOnShutdown()).add("awaitTerminationSeconds", asynConfig.getAwaitTerminationSeconds()).add("threadNamePrefix", asyn + "-pool").add("rejectedExecutionHandler", new ThreadPoolExecutor.CallerRunsPolicy());
						SpringUtil.getBeanDefinitionRegistry().registerBeanDefinition(asyn, beanDefinition);
						ThreadPoolTaskExecutor taskExecutor = (ThreadPoolTaskExecutor) SpringUtil.getBean(asyn);
						taskExecutor.initialize();
						log.info("success {} pool", asyn);
					} else {
						throw new SystemException("800", new Object[]{"config {" + asyn + "},taskExecutorId{" + asynConfig.getTaskExecutorId() + "},不匹配"});
					}
				}catch (Exception e){
					log.error("create {} poot error；config：{}； exp：{}",asyn,JSONUtils.objectToJson(asynConfig),e.getMessage(),e);
					// Rethrowing lets the error escape the constructor, so pools registered before
					// the failing entry stay registered.
					throw e;
				}
			}
		}
	}
	
}
