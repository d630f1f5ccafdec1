/*
 * Request states, with the integer codes saved on batch records.
 */
package com.dorvilin.asyn.em;

public enum AsyncStateEnum {

	处理中(0),已处理(1),处理失败(2);

	private Integer state;
	
	private AsyncStateEnum(Integer state) {
		this.state = state;
	}
	
	public Integer getState() {
		return state;
	}
}
