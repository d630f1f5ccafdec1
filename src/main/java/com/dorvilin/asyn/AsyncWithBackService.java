package com.dorvilin.asyn;

import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;

/**
 * 异步 请求服务
 * */
public interface AsyncWithBackService<T> {
	
	/***
	 * 
	 * 使用 默认名称 线程池 实现
	 * 
	 * @param req 请求参数
	 * @param handler 自定义逻辑 处理接口
	 * */
	AsyncBatchNoVo requestWithBack(T req,AsyncImplHandler handler);
	
	/***
	 * 
	 * 使用 具体名称 线程池实现
	 * 
	 * @param serverName 处理 异步请求逻辑的 AsyncThreadAdapter 实现服务名 为空时 使用
	 * 		DEFAULT_SERVER
	 * @param prefix 批次号前缀
	 * @param sign 批次号标识
	 * @param req 请求参数
	 * @param handler 自定义逻辑 处理接口
	 * */
	AsyncBatchNoVo requestWithBack(String serverName,String prefix,String sign,T req,AsyncImplHandler handler);

	/**
	 * 获取请求状态
	 * */
	AsyncBatchNoVo getRequestState(GetRequestStateVo requestStateVo);

	/**
	 * 保存异步请求状态
	 * */
	boolean updateRequestState(AsyncBatchNoVo asyncBatchNoVo);
}
