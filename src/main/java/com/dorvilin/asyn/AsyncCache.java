package com.dorvilin.asyn;

import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;

/**
 * 异步请求-状态缓存
 * 保存状态的 缓存服务实现
 * */
public interface AsyncCache {
	/**
	 * 获取请求状态
	 * */
	AsyncBatchNoVo getRequestState(GetRequestStateVo requestStateVo);
	
	/**
	 * 保存异步请求状态
	 * */
	boolean saveRequestState(AsyncBatchNoVo asyncBatchNoVo);
}
