/*
 * Holds the processing status a caller polls for by batch number: the polling interval, timeout
 * and retention in seconds copied onto each batch, the state and polling-mode codes, an error
 * message and the last update time.
 */
package com.dorvilin.asyn.vo;

import java.util.Date;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Title: 异步请求批次
 * @Description: 调用方按批次号轮询的处理状态
 */
@Data
@ApiModel
public class AsyncBatchNoVo {

	@ApiModelProperty(notes = "操作批次号")
	private String batchNo;

	@ApiModelProperty(notes = "轮询间隔(s)")
	private Integer cycle;

	@ApiModelProperty(notes = "轮询超时(s)")
	private Integer timeout;

	@ApiModelProperty(notes = "状态保留时间(s)")
	private Integer expire;

	/**AsyncStateEnum 的状态码*/
	@ApiModelProperty(notes = "处理状态")
	private Integer state;

	/**CycleTypeEnum 的类型码*/
	@ApiModelProperty(notes = "轮询方式")
	private Integer cycleType;

	@ApiModelProperty(notes = "错误信息")
	private String errorMsg;

	@ApiModelProperty(notes = "最后更新时间")
	private Date updateTime;
}
