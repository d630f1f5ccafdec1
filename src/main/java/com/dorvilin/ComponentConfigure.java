/*
 * Spring configuration that scans its package, enables @Async, and supplies the startup pool
 * builder, a SpringUtil and an in-memory AsyncCache. The last two are created only when no other
 * bean of that type exists.
 */
package com.dorvilin;

import com.dorvilin.asyn.AsyncCache;
import com.dorvilin.asyn.AsyncInit;
import com.dorvilin.asyn.impl.AsyncCacheLocalImpl;
import com.dorvilin.config.AsyncConfiguration;
import com.ysscale.framework.utils.SpringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@ComponentScan
@EnableAsync
public class ComponentConfigure {

	
	
	/**
	 * The SpringUtil parameter is not used in the body. Requiring it makes Spring create that bean
	 * before AsyncInit calls SpringUtil's static methods.
	 */
	@Bean
	public AsyncInit asyncInit(@Autowired AsyncConfiguration asyncConfiguration, SpringUtil springUtil) throws Exception {
		return new AsyncInit(asyncConfiguration);
	}
	
	@Bean
	@ConditionalOnMissingBean
	public SpringUtil springUtil() {
		return new SpringUtil();
	}
	
	@Bean
	@ConditionalOnMissingBean
	public  AsyncCache asyncCache(){
		return new AsyncCacheLocalImpl();
	}
	
}
