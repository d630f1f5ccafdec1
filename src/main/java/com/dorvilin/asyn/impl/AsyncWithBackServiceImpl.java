/*
 * Starts asynchronous requests and tracks them by batch number. Each request first makes sure the
 * default worker pool exists, then builds a batch record in the processing state and caches it.
 * Next it looks up the named AsyncThreadAdapter bean and hands it the request, the record and the
 * handler, returning the record at once. The adapter later writes the final state through the
 * shared AsyncCache, which getRequestState reads.
 */
package com.dorvilin.asyn.impl;

import com.dorvilin.asyn.AsyncCache;
import com.dorvilin.asyn.AsyncImplHandler;
import com.dorvilin.asyn.AsyncThreadAdapter;
import com.dorvilin.asyn.AsyncWithBackService;
import com.dorvilin.asyn.config.AsyncConfig;
import com.dorvilin.asyn.em.AsyncStateEnum;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;
import com.dorvilin.common.utils.RandomUtils;
import com.dorvilin.config.AsyncConfiguration;
import com.ysscale.framework.exception.SystemException;
import com.ysscale.framework.utils.JSONUtils;
import com.ysscale.framework.utils.SpringUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class AsyncWithBackServiceImpl<T> implements AsyncWithBackService<T> {
	
	private final static Logger log = LoggerFactory.getLogger(AsyncWithBackServiceImpl.class);
	
	@Autowired
	AsyncConfiguration asyncConfiguration;

	@Autowired
	private AsyncCache asyncCache;

	@Autowired
	private AsyncConfig asyncConfig;

	@Override
	public AsyncBatchNoVo requestWithBack(T req, AsyncImplHandler handler) {
		// The default service name is also used as the prefix, and a GUID is the sign, which gives
		// batch numbers like defaultAsyncRequestService:<guid>.
		return requestWithBack(AsyncThreadAdapter.DEFAULT_SERVER, AsyncThreadAdapter.DEFAULT_SERVER, RandomUtils.getGUID(), req, handler);
	}

	@Override
	public AsyncBatchNoVo requestWithBack(String serverName,String prefix, String sign, T req, AsyncImplHandler handler) {
		//初始化线程池
		initAsyncRequestExecutor();
		//转换 服务名称
		serverName = StringUtils.isBlank(serverName) ? AsyncThreadAdapter.DEFAULT_SERVER : serverName;
		//获取 批次号
		AsyncBatchNoVo asyncBatchNo =createAsyncBatchNo(prefix,sign);
		//获取 任务线程池
		AsyncThreadAdapter adapter = SpringUtil.getBean(serverName, AsyncThreadAdapter.class);
		// When no adapter is found, the method returns null. The batch record was already cached
		// in the processing state and is left there.
		if (Objects.isNull(adapter)) {
			log.error("任务线程 {} 未实现", serverName);
			return null;
		}
		//业务 异步逻辑实现
		adapter.asyncAction(req, asyncBatchNo, handler);
		// The record is returned before the adapter finishes, so callers poll getRequestState with
		// its batch number to learn the final state.
		return asyncBatchNo;
	}

	@Override
	public AsyncBatchNoVo getRequestState(GetRequestStateVo vo) {
		return asyncCache.getRequestState(vo);
	}

	@Override
	public boolean updateRequestState(AsyncBatchNoVo vo) {
		// The cache's result is ignored and true is always returned.
		asyncCache.saveRequestState(vo);
		return true;
	}

	/**
	 * 创建 批次号
	 */
	private AsyncBatchNoVo createAsyncBatchNo(String prefix, String sign) {
		// Prefix order with sign 42 gives order:42. A blank prefix gives 42 alone, and both blank
		// give a new GUID. A non-blank prefix with a null sign gives order:null.
		String batchNo = StringUtils.isBlank(prefix)?
				sign:prefix +":" +sign;
		batchNo = StringUtils.isBlank(batchNo) ? RandomUtils.getGUID() : batchNo;
		AsyncBatchNoVo asyncBatchNoVo = new AsyncBatchNoVo();
		asyncBatchNoVo.setBatchNo(batchNo);
		// The timing fields are copied from AsyncConfig, so anyone reading the record sees the
		// configured cycle, timeout, expire and cycle type.
		asyncBatchNoVo.setCycle(asyncConfig.getCycle());
		asyncBatchNoVo.setTimeout(asyncConfig.getTimeout());
		asyncBatchNoVo.setExpire(asyncConfig.getExpire());
		asyncBatchNoVo.setState(AsyncStateEnum.处理中.getState());
		asyncBatchNoVo.setCycleType(asyncConfig.getCycleType());
		// The record is saved before the task is submitted, so a state query made right after the
		// call finds it.
		updateRequestState(asyncBatchNoVo);
		return asyncBatchNoVo;
	}


	/***
	 *  1 查询 默认线程池是否存在 如果存在不做处理
	 *  2 如果不存在 创建缺少线程池 填充配置
	 * */
	public synchronized void initAsyncRequestExecutor() {
		// This runs on every request under this object's lock. It returns early once a
		// DEFAULT_TASK entry exists in the config map, whether the pool came from startup
		// configuration or from an earlier call.
		Map<String, AsyncConfiguration.AsynConfig> asynConfigs = asyncConfiguration.getAsynConfigs();
		AsyncConfiguration.AsynConfig asynConfig = asynConfigs.get(AsyncThreadAdapter.DEFAULT_TASK);
		if (Objects.nonNull(asynConfig))
			return;
		//1 填充 缺少 配置
		String asyn = AsyncThreadAdapter.DEFAULT_TASK;
		// The entry is inserted before the pool is built. If building fails, later calls still
		// return early and the build is not retried.
		defaultAsyncRequestConfig(asyncConfiguration);
		asynConfig = asynConfigs.get(asyn);
		log.info("start {} pool", asyn);
		try {
			//2 加载 线程池
			if (asyn.equals(asynConfig.getTaskExecutorId())) {
				//3 创建 线程池
				Class<?> clazz = Class.forName(asynConfig.getTaskExecutor());
				// These are the same steps as startup pool creation: take the executor class from
				// the entry, set the pool properties and caller-runs rejection, then register the
				// bean under DEFAULT_TASK, the name that @Async(DEFAULT_TASK) looks up.
				BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
				BeanDefinition beanDefinition = builder.getBeanDefinition();
				beanDefinition.getPropertyValues().add("corePoolSize", asynConfig.getCoreSize()).add("maxPoolSize", asynConfig.getMazSize())
						.add("queueCapacity", asynConfig.getQueueCapacity()).add("keepAliveSeconds", asynConfig.getKeepaliveSecconds()).add("waitForTasksToCompleteOnShutdown", asynConfig.isWaitForTasksToCompleteOnShutdown()).add("awaitTerminationSeconds", asynConfig.getAwaitTerminationSeconds()).add("threadNamePrefix", asyn + "-pool").add("rejectedExecutionHandler", new ThreadPoolExecutor.CallerRunsPolicy());
				SpringUtil.getBeanDefinitionRegistry().registerBeanDefinition(asyn, beanDefinition);
				ThreadPoolTaskExecutor taskExecutor = (ThreadPoolTaskExecutor) SpringUtil.getBean(asyn);
				taskExecutor.initialize();
				log.info("success {} pool", asyn);
			} else {
				throw new SystemException("800", new Object[]{"config {" + asyn + "},taskExecutorId{" + asynConfig.getTaskExecutorId() + "},不匹配"});
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the request goes on to look up its adapter.
			log.error("create {} poot error；config：{}； exp：{}", asyn, JSONUtils.objectToJson(asynConfig), e.getMessage(), e);
		}
	}

	/**
	 * 默认配置
	 * */
	private void defaultAsyncRequestConfig(AsyncConfiguration asyncConfiguration){
		Map<String, AsyncConfiguration.AsynConfig> asynConfigs = asyncConfiguration.getAsynConfigs();
		AsyncConfiguration.AsynConfig asynConfig = asynConfigs.get(AsyncThreadAdapter.DEFAULT_TASK);
		if(Objects.isNull(asynConfig)){
			asynConfig = new AsyncConfiguration.AsynConfig();
			asynConfig.setTaskExecutorId(AsyncThreadAdapter.DEFAULT_TASK);
			// The defaults are 10 core threads and a queue of 20000. Other fields keep whatever
			// AsynConfig initializes them to.
			asynConfig.setCoreSize(10);
			asynConfig.setQueueCapacity(20000);
			asynConfigs.put(AsyncThreadAdapter.DEFAULT_TASK,asynConfig);
		}
	}
}
