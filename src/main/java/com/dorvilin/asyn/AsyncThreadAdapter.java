package com.dorvilin.asyn;

import com.dorvilin.asyn.vo.AsyncBatchNoVo;

/**
 * 自定义的 线程池接口
 * */
public interface AsyncThreadAdapter<T> {

	/**
	 * Bean name of the default adapter, used when no server name is given.
	 */
	public static final String DEFAULT_SERVER  = "defaultAsyncRequestService";
	public static final String DEFAULT_TASK = "defaultAsyncRequestTask";
	
	/**
	 * 异步处理  异步方法 谨慎使用 事务
	 * T 请求参数
	*/
	void asyncAction(T req, AsyncBatchNoVo batchNo, AsyncImplHandler handler);

}
