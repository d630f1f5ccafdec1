package com.dorvilin.asyn.config;

import com.dorvilin.em.CycleTypeEnum;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @Title: com.dorvilin.asyn.config - AsyncConfig
 * @Description: 异步请求批次配置, 写入每个批次供调用方轮询
 */
@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "com.dorvilin.asyn.request")
@Data
public class AsyncConfig {

	/**轮询间隔(s)*/
	private Integer cycle = 1;

	/**轮询超时(s)*/
	private Integer timeout = 60;

	/**状态保留时间(s), 超过未更新的批次从本地缓存清除*/
	private Integer expire = 600;

	/**轮询方式 CycleTypeEnum*/
	private Integer cycleType = CycleTypeEnum.间隔查询.getType();
}
