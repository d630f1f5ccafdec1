/*
 * Default adapter, registered under DEFAULT_SERVER. It runs the handler on the DEFAULT_TASK pool
 * and records the outcome on the batch record: processed when the handler returns a blank message,
 * failed with the message otherwise. It then saves the record to the cache.
 */
package com.dorvilin.asyn.impl;

import com.dorvilin.asyn.AsyncCache;
import com.dorvilin.asyn.AsyncImplHandler;
import com.dorvilin.asyn.AsyncThreadAdapter;
import com.dorvilin.asyn.em.AsyncStateEnum;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service(AsyncThreadAdapter.DEFAULT_SERVER)
public class DefaultAsyncStateThread<T> implements AsyncThreadAdapter<T>{

	private final static Logger log = LoggerFactory.getLogger(DefaultAsyncStateThread.class);
	
	@Autowired
	private AsyncCache asyncCache;
	
	/**
	 * The caller returns at once while this body runs on a thread of the DEFAULT_TASK executor.
	 */
	@Async(DEFAULT_TASK)
	@Override
	public void asyncAction(T req, AsyncBatchNoVo batchNo, AsyncImplHandler handler){
		String errorMessage = null;
		try {
		//自定义 处理逻辑 错误直接返回错误信息
		errorMessage = handler.doAction(req,batchNo);
		//执行成功
		if(StringUtils.isBlank(errorMessage))
			batchNo.setState(AsyncStateEnum.已处理.getState());
		}catch (Exception e){
			log.error(e.getMessage(),e);
			// When a thrown exception has a blank message, its class name is recorded instead, so
			// a failure always carries non-blank error text.
			errorMessage = e.getMessage();
			errorMessage = StringUtils.isNotBlank(errorMessage)?errorMessage:e.getClass().getName();
		}
		//存在错误信息
		if(StringUtils.isNotBlank(errorMessage)){
			batchNo.setState(AsyncStateEnum.处理失败.getState());
			batchNo.setErrorMsg(errorMessage);
		}
		//保存状态
		asyncCache.saveRequestState(batchNo);
	}
}
