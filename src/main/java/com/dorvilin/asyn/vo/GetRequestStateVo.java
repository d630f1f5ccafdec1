/*
 * Request body that carries a batch number, so a caller can ask for the processing result of one
 * batch of asynchronous requests.
 */
package com.dorvilin.asyn.vo;

import com.dorvilin.common.model.http.JRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Title: 获取批量异步请求的结果
 * @Description: 通过请求的批次号，获取请求的处理结果
 */
@Data
@ApiModel
public class GetRequestStateVo extends JRequest {

    @ApiModelProperty(notes = "操作批次号")
    private String batchNo;
}
