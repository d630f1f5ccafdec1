package com.dorvilin.asyn;

import com.dorvilin.asyn.vo.AsyncBatchNoVo;

/**
 * 自定义的实现 异步调用的逻辑
 * */
public interface AsyncImplHandler<T> {
	/**
	 * 返回错误信息 为空表示处理成功
	 * */
	String doAction(T req,AsyncBatchNoVo batchNoVo) throws Exception;
}
