/*
 * Request model with a boolean confirm flag; as a primitive it defaults to false, so a new request
 * starts unconfirmed.
 */
package com.dorvilin.common.model.http;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 需要用户确认的请求, confirm 为 true 表示已确认强制执行
 */
@Data
@ApiModel
public class ConfirmRequest extends JRequest {

    @ApiModelProperty(notes = "是否确认强制执行")
    private boolean confirm;
}
